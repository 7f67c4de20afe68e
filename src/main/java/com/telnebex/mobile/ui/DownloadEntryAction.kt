/*
 * Starts one file download when invoked. It ignores directories and calls made while the busy flag
 * is set, then sets that flag and records a running "download" task in the journal. It then passes
 * toastUi a start hint and a runner that shares the task id, journal, task list, busy flag and job
 * holder.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.nowMs
import com.telnebex.mobile.netdisk.JournalTask
import com.telnebex.mobile.netdisk.NetEntry
import com.telnebex.mobile.netdisk.TaskJournal
import com.telnebex.mobile.netdisk.newJournalTaskId
import kotlinx.coroutines.Job

/**
 * Starts the download of a single file entry, recording it in the task journal.
 */
internal class DownloadEntryAction(
    private val en: NetEntry,
    private val addr: String,
    private val busy: MutableState<Boolean>,
    private val journal: TaskJournal,
    private val journalTasks: MutableState<List<JournalTask>>,
    private val hint: MutableState<String>,
    private val vm: AppViewModel,
    private val downloadJob: MutableState<Job?>
) : () -> Unit {
    override fun invoke() {
        // The busy check keeps a second call from starting a parallel download.
        if (en.isDir || busy.value) return
        busy.value = true
        val taskId = newJournalTaskId(nowMs())
        val jt = JournalTask(
            id = taskId,
            addr = addr,
            kind = "download",
            label = en.name,
            sizeTotal = en.size,
            status = "running",
            createdAt = nowMs()
        )
        // The task is recorded before the runner is created, so the journal already lists it as
        // running under taskId.
        recordTask(journal, addr, journalTasks, jt)
        toastUi(
            HintSetter(hint),
            StartDownloadAction(vm, addr, en, taskId, journal, journalTasks, busy, downloadJob, hint)
        )
    }
}
