/*
 * Runs on Main after a download ends. It resets the busy flag and turns the Result into a saved or
 * failed status message.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.netdisk.NetEntry
import kotlinx.coroutines.CoroutineScope

/** Clear the busy flag and report the download result (Main). */
internal class DownloadResultHandler(
    private val set: (String) -> Unit,
    private val r: Result<Unit>,
    private val entry: NetEntry,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is cleared on both success and failure, so DownloadStarter's guard lets the next
        // download through.
        busy.value = false
        val e = r.exceptionOrNull()
        set(if (e == null) "已保存: ${entry.name}" else "下载失败: ${e.message}")
    }
}
