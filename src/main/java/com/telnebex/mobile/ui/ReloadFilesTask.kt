/*
 * Wraps reloadFiles as a suspend block that takes a CoroutineScope, so a directory refresh can be
 * passed to launch like the other handlers here. The scope argument itself is not used.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.NetEntry
import kotlinx.coroutines.CoroutineScope

/** Reload the file list of the current directory. */
internal class ReloadFilesTask(
    private val isLocal: Boolean,
    private val vm: AppViewModel,
    private val addr: String,
    private val cwd: MutableState<String>,
    private val entries: MutableState<List<NetEntry>>,
    private val hint: MutableState<String>,
    private val loadError: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The state holders themselves are passed, not their current values.
        reloadFiles(isLocal, vm, addr, cwd, entries, hint, loadError)
    }
}
