/*
 * Renders the netdisk entry at the given index as one FileRow in a lazy list. Its open, download
 * and remove callbacks are built from that entry.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.JournalTask
import com.telnebex.mobile.netdisk.NetEntry
import com.telnebex.mobile.netdisk.TaskJournal
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.NetdiskEntryItemContent(items: List<NetEntry>,
        index: Int,
        journal: TaskJournal,
        addr: String,
        vm: AppViewModel,
        isLocal: Boolean,
        cwd: MutableState<String>,
        busy: MutableState<Boolean>,
        journalTasks: MutableState<List<JournalTask>>,
        hint: MutableState<String>,
        entries: MutableState<List<NetEntry>>,
        loadError: MutableState<String>) {
    // index must lie within items, or the lookup throws.
    val e = items[index]
    // Each callback is remembered under the keys listed with it, so it is rebuilt only when those
    // values change. The remove callback launches in vm.scope rather than in a composition scope.
    FileRow(
        e,
        onOpen = remember(e) { OpenEntryAction(e, cwd) },
        onDownload = remember(e, journal, addr, vm) { DownloadStarter(e, addr, busy, journal, journalTasks, hint, vm) },
        onRemove = remember(vm, addr, e, isLocal) { { vm.scope.launch { removeEntryAndReload(vm, addr, e, hint, isLocal, cwd, entries, loadError) } } }
    )
}
