/*
 * Looks up every ALLOW_ACTIONS key's netdisk permission off the main thread, then publishes the
 * finished map in one assignment.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadNetdiskAllow(vm: AppViewModel, allowState: MutableState<Map<String, Boolean>>) {
    // A linked map keeps ALLOW_ACTIONS order.
    val map = linkedMapOf<String, Boolean>()
    ALLOW_ACTIONS.forEach { key ->
        map[key] = withContext(Dispatchers.Default) { vm.getNetdiskAllow(key) }
    }
    allowState.value = map
}
