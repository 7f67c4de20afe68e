/*
 * Binds one entry to the shared cwd state, giving a no-argument callback that moves the listing
 * into that entry's path.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.netdisk.NetEntry

/** Navigate the cwd to [en]'s path. */
internal class CwdNavigateAction(private val en: NetEntry, private val cwd: MutableState<String>) : () -> Unit {
    override fun invoke() { cwd.value = en.path }
}
