/*
 * Moves one entry to the trash on the Default dispatcher and posts the outcome as a hint on the
 * Main dispatcher. It then reloads the file list. The trash list is reloaded only for a local
 * disk, and only after the move succeeds.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.NetEntry
import com.telnebex.mobile.netdisk.TrashItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Moves a file entry to the trash, then reloads the file list (and the trash when local).
 */
internal class RemoveEntryAction(
    private val isLocal: Boolean,
    private val vm: AppViewModel,
    private val addr: String,
    private val en: NetEntry,
    private val hint: MutableState<String>,
    private val cwd: MutableState<String>,
    private val entries: MutableState<List<NetEntry>>,
    private val loadError: MutableState<String>,
    private val loadErrorDetail: MutableState<String>,
    private val trashItems: MutableState<List<TrashItem>>
) : () -> Unit {
    override fun invoke() {
        vm.scope.launch(Dispatchers.Default) {
            // runCatching wraps any failure in a Result, so the hint and the file reload still run
            // when remove throws.
            val r = runCatching { vm.netdiskApi(addr).remove(en.path) }
            launch(Dispatchers.Main) {
                hint.value = if (r.isSuccess) "已移入回收站" else "删除失败: ${r.exceptionOrNull()?.message}"
            }
            reloadFiles(isLocal, vm, addr, cwd, entries, hint, loadError, loadErrorDetail)
            if (isLocal && r.isSuccess) reloadTrash(vm, addr, hint, trashItems)
        }
    }
}
