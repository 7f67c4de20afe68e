/*
 * Shows a join form and the list of recent connections, both driven by the view model's `ui`
 * state. The typed identifier lives only in this screen's remembered state, and joining sends it
 * trimmed to `vm.join`. When `ui.error` is set, a row shows it with an action that calls
 * `vm.dismissError`. Each recent entry is keyed by its uuid: tapping the row rejoins through
 * `vm.joinByUuid`, and its remove action calls `vm.removeRecent` with the same uuid.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.ui.theme.FsColor
import com.telnebex.mobile.ui.theme.FsTextField
import com.telnebex.mobile.ui.theme.GradientButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 链接页：按识别码加入组网，列出最近连接（点按重连，可移除）。 */
@Composable
fun LinkScreen(vm: AppViewModel) {
    // Kept with plain `remember`, so the text survives recomposition but starts empty again
    // whenever this screen re-enters the composition.
    var identifier by remember { mutableStateOf("") }
    val ui = vm.ui
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("加入组网", color = FsColor.primaryTextColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        FsTextField(identifier, { identifier = it }, placeholder = "请输入识别码", single = true,
            modifier = Modifier.padding(vertical = 12.dp))
        // A blank identifier joins nothing.
        GradientButton("加入", { vm.join(identifier.trim()) }, enabled = identifier.isNotBlank())
        // The error row exists only while `ui.error` is non-null and disappears once
        // `dismissError` clears it.
        ui.error?.let { err ->
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(err, Modifier.weight(1f), color = Color(0xFFE57373), fontSize = 13.sp)
                Text("知道了", Modifier.clickable { vm.dismissError() }.padding(8.dp),
                    color = FsColor.buttonColorEnd, fontSize = 13.sp)
            }
        }
        Text("最近连接", Modifier.padding(top = 20.dp, bottom = 8.dp), color = FsColor.primaryTextColor,
            fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The empty message sits above the LazyColumn, which then simply has no items.
        if (ui.recent.isEmpty()) Text("暂无最近连接", color = FsColor.secondaryTextColor, fontSize = 13.sp)
        LazyColumn {
            // Keying rows by uuid lets them keep identity when the list reorders; Compose lazy
            // lists reject duplicate keys, so two entries with the same uuid would fail here.
            items(ui.recent, key = { it.uuid }) { r ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(8.dp))
                        .background(FsColor.secondaryBgColorEnd).clickable { vm.joinByUuid(r.uuid) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // An entry with an empty name falls back to showing its uuid.
                        Text(r.name.ifEmpty { r.uuid }, color = FsColor.primaryTextColor, fontSize = 14.sp)
                        // `last_link` is read as epoch milliseconds in the device time zone; zero
                        // or a negative value hides this line, e.g. 0 means never shown.
                        if (r.last_link > 0) Text("上次连接 " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(r.last_link)),
                            color = FsColor.secondaryTextColor, fontSize = 11.sp)
                    }
                    // This clickable is nested inside the row's clickable, and the inner one takes
                    // the tap, so removing does not also rejoin.
                    Text("移除", Modifier.clickable { vm.removeRecent(r.uuid) }.padding(8.dp),
                        color = FsColor.buttonColorEnd, fontSize = 13.sp)
                }
            }
        }
    }
}
