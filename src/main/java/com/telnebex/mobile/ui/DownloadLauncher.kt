/*
 * Moves the download work off the caller's thread. Given a status setter, it launches
 * DownloadAndSave on the view model's scope with Dispatchers.Default and passes along the journal
 * id, address, entry and shared states.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.JournalTask
import com.telnebex.mobile.netdisk.NetEntry
import com.telnebex.mobile.netdisk.TaskJournal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Kick off the download work on the default dispatcher. */
internal class DownloadLauncher(
    private val vm: AppViewModel,
    private val jid: String,
    private val addr: String,
    private val entry: NetEntry,
    private val journal: TaskJournal,
    private val journalTasks: MutableState<List<JournalTask>>,
    private val busy: MutableState<Boolean>,
) : ((String) -> Unit) -> Unit {
    override fun invoke(set: (String) -> Unit) {
        // Returns without waiting for the download; busy stays true until DownloadResultHandler
        // resets it.
        vm.scope.launch(
            Dispatchers.Default,
            block = DownloadAndSave(jid, addr, entry, vm, set, journal, journalTasks, busy),
        )
    }
}
