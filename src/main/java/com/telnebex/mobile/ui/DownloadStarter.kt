/*
 * Starts a download when invoked. It ignores directories and calls made while busy; otherwise it
 * marks busy, logs a running journal task and passes a launcher to toastUi with a setter bound to
 * hint.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.nowMs
import com.telnebex.mobile.netdisk.JournalTask
import com.telnebex.mobile.netdisk.NetEntry
import com.telnebex.mobile.netdisk.TaskJournal
import com.telnebex.mobile.netdisk.newJournalTaskId

/** Kick off a download (guarded against re-entry). */
internal class DownloadStarter(
    private val entry: NetEntry,
    private val addr: String,
    private val busy: MutableState<Boolean>,
    private val journal: TaskJournal,
    private val journalTasks: MutableState<List<JournalTask>>,
    private val hint: MutableState<String>,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        if (!entry.isDir && !busy.value) {
            // This is set before any work is launched, so repeat calls are ignored until the
            // result handler clears it.
            busy.value = true
            // DownloadAndSave reuses this id s for the task's final record.
            val s = newJournalTaskId(nowMs())
            recordTask(journal, addr, journalTasks, JournalTask(
                s, addr, "download", entry.name, entry.size, "running", nowMs(),
            ))
            toastUi(HintSetter(hint), DownloadLauncher(vm, s, addr, entry, journal, journalTasks, busy))
        }
    }
}
