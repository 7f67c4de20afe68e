/*
 * Provides fixed composable content for the netdisk screen: button labels, a dialog title, a
 * section header, a selection hint, empty-state messages and blank spacers. Each piece is a `val`
 * holding a lambda in a single object, so every caller that refers to it gets the same instance.
 * None of them read or hold state; text colours come from `FsColor`. The `RowScope` receivers fit
 * button content, and the `LazyItemScope` receivers fit items in a lazy list.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnebex.mobile.ui.theme.FsColor

// Shared, state-free composable lambdas used by the netdisk screen.
internal object NetdiskFixedContent {
    // Confirm button label
    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("确认")
    }

    // Cancel button label
    internal val folderCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消", color = FsColor.secondaryTextColor)
    }

    // Folder name dialog title
    internal val folderNameTitle: @Composable () -> Unit = {
        Text(
            "文件夹名称",
            color = FsColor.primaryTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Empty transfer task list
    internal val noTransferTasks: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // `fillMaxWidth` on the enclosing `Box` is what lets `Alignment.Center` centre the
            // text across the row. Without it, the `Box` would shrink to the text and centring
            // would have no effect.
            Text("暂无传输任务", color = FsColor.secondaryTextColor, fontSize = 14.sp)
        }
    }

    // Hint about batch selection
    internal val batchSelectHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "点右侧圆圈勾选，可批量取消或删除记录",
            modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
            color = FsColor.secondaryTextColor.copy(alpha = 0.7f),
            fontSize = 10.sp
        )
    }

    // Local records header
    internal val localRecordsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "本机记录",
            modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
            color = FsColor.primaryTextColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Empty local transfer records
    internal val noLocalRecords: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // Uses the same centred layout as the empty transfer-task message, but smaller: 12dp
            // top padding and 13sp text, matching the 13sp local-records header.
            Text("暂无本机传输记录", color = FsColor.secondaryTextColor, fontSize = 13.sp)
        }
    }

    /**
     * A blank list item 72dp tall. It holds no text, so changing the height only changes the
     * spacing at its position in the list.
     */
    internal val fileListEnd: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(72.dp))
    }

    // Empty trace records
    internal val noTraceRecords: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // Uses 32dp top padding and 14sp text, the same sizes as the empty recycle-bin
            // message.
            Text("暂无留痕记录", color = FsColor.secondaryTextColor, fontSize = 14.sp)
        }
    }

    /**
     * Matches the 12dp spacer further down, but is a separate value, so resizing one leaves the
     * other list unchanged.
     */
    internal val transferListEnd: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    // Empty recycle bin
    internal val emptyTrash: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // Uses the same centred layout, padding and font size as the empty trace-record
            // message above.
            Text("回收站是空的", color = FsColor.secondaryTextColor, fontSize = 14.sp)
        }
    }

    /**
     * Has the same 12dp height as the earlier spacer; changing either one does not affect the
     * other.
     */
    internal val trashListEnd: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    // Cancel button label
    internal val confirmCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消", color = FsColor.secondaryTextColor)
    }
}
