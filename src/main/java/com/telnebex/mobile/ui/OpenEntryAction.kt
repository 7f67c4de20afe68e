/*
 * Navigates by setting the shared current-directory state to the entry's path.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.netdisk.NetEntry

/** Open an entry (directory navigation). */
internal class OpenEntryAction(private val entry: NetEntry, private val cwd: MutableState<String>) : () -> Unit {
    override fun invoke() {
        cwd.value = entry.path
    }
}
