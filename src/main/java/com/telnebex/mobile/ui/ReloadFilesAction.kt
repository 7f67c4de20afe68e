/*
 * Wraps the file-list screen's shared state holders with a target location, so the reload can be
 * stored and invoked later as one object.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.NetEntry
import kotlinx.coroutines.CoroutineScope

/** Reload the file list for [isLocal]. */
internal class ReloadFilesAction(
    private val isLocal: Boolean, private val vm: AppViewModel, private val addr: String,
    private val cwd: MutableState<String>, private val entries: MutableState<List<NetEntry>>,
    private val hint: MutableState<String>, private val loadError: MutableState<String>,
    private val loadErrorDetail: MutableState<String>,
) {
    /**
     * Passes the same state holders on every call, so anything reloadFiles writes lands in the
     * screen's shared state; being suspend, it must run inside a coroutine.
     */
    suspend operator fun invoke(scope: CoroutineScope) = reloadFiles(isLocal, vm, addr, cwd, entries, hint, loadError, loadErrorDetail)
}
