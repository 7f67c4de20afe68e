/*
 * Deletes a netdisk entry, reports the outcome in the hint, then reloads the listing into the
 * shared states.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.NetEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.removeEntryAndReload(
    vm: AppViewModel,
    addr: String,
    en: NetEntry,
    hint: MutableState<String>,
    isLocal: Boolean,
    cwd: MutableState<String>,
    entries: MutableState<List<NetEntry>>,
    loadError: MutableState<String>,
) {
    // Catching the failure here keeps the reload below running even when remove throws.
    val result = runCatching {
        vm.netdiskApi(addr).remove(en.path)
    }
    // The hint update is posted to the main thread and is not awaited before reloading.
    launch(Dispatchers.Main) { showRemoveResult(result, hint) }
    reloadFiles(
        isLocal = isLocal,
        vm = vm,
        addr = addr,
        cwd = cwd,
        entries = entries,
        hint = hint,
        loadError = loadError,
    )
}
