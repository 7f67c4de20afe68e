/*
 * Builds one lazy-list row for a file entry. It takes the item at the given index as a NetEntry
 * and builds three click handlers around it and the shared state holders, then hands the entry and
 * handlers to FileRow.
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
import kotlinx.coroutines.Job
import com.telnebex.mobile.netdisk.TrashItem

// Row content for one entry of the file list, with its actions remembered per entry.
internal class FileRowContent(private val items: List<*>,
    private val journal: TaskJournal,
    private val addr: String,
    private val vm: AppViewModel,
    private val isLocal: Boolean,
    private val cwd: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val journalTasks: MutableState<List<JournalTask>>,
    private val hint: MutableState<String>,
    private val downloadJob: MutableState<Job?>,
    private val entries: MutableState<List<NetEntry>>,
    private val loadError: MutableState<String>,
    private val loadErrorDetail: MutableState<String>,
    private val trashItems: MutableState<List<TrashItem>>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // A wrong element type or an index outside the list throws here rather than rendering a
        // row.
        val e = items[index] as NetEntry
        // Each handler is rebuilt only when one of its remember keys changes, so recomposing with
        // the same entry keeps the same lambda instance.
        val onOpen: () -> Unit = remember(e) { CwdNavigateAction(e,cwd,) }
        // Keyed on the journal, address and view model as well as the entry, because this handler
        // captures all of them.
        val onDownload: () -> Unit = remember(e, journal, addr, vm) { DownloadEntryAction(e,addr,busy,journal,journalTasks,hint,vm,downloadJob,) }
        // isLocal is also a key, so switching between local and remote mode rebuilds this handler.
        val onRemove: () -> Unit = remember(vm, addr, e, isLocal) { RemoveEntryAction(isLocal,vm,addr,e,hint,cwd,entries,loadError,loadErrorDetail,trashItems,) }
        FileRow(entry=e,onOpen=onOpen,onDownload=onDownload,onRemove=onRemove,)
    }
}
