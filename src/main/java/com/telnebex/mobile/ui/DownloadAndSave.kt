/*
 * Runs one download from start to finish in the background. It fetches the entry's bytes from the
 * netdisk at addr, reports percentage progress through set, and saves the bytes. It then writes a
 * final journal record under the same jid and hands the outcome to a Main-dispatcher handler that
 * clears busy.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.nowMs
import com.telnebex.mobile.netdisk.JournalTask
import com.telnebex.mobile.netdisk.NetEntry
import com.telnebex.mobile.netdisk.TaskJournal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Download the entry, save it, record the task result and report it on Main. */
internal class DownloadAndSave(
    private val jid: String,
    private val addr: String,
    private val entry: NetEntry,
    private val vm: AppViewModel,
    private val set: (String) -> Unit,
    private val journal: TaskJournal,
    private val journalTasks: MutableState<List<JournalTask>>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching covers both the fetch and the save, so a failure in either becomes a failed
        // Result instead of escaping, and the journal write and report below still run.
        val r = runCatching {
            val bytes = vm.netdiskApi(addr).download(entry.path, DownloadProgress(set, entry))
            vm.saveDownloaded(entry.name, bytes)
        }
        // The status comes from r: "done" on success, "failed" otherwise.
        recordTask(journal, addr, journalTasks, JournalTask(
            jid, addr, "download", entry.name, entry.size,
            if (r.isSuccess) "done" else "failed", nowMs(),
        ))
        // The Result is passed on so the UI state changes happen on Main.
        scope.launch(Dispatchers.Main, block = DownloadResultHandler(set, r, entry, busy))
    }
}
