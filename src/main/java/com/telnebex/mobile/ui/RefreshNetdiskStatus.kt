/*
 * Reads the engine status off the main thread and, if it does not match the requested open state,
 * polls up to nine more times at 300 ms intervals, about 2.7 s at most.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.engine.parseNetdiskStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Re-reads running state, polling briefly when a start/stop is still settling. */
internal suspend fun CoroutineScope.refreshNetdiskStatus(
    open: Boolean,
    vm: AppViewModel,
    running: MutableState<Boolean>,
    hint: MutableState<String>,
) {
    var s = withContext(Dispatchers.Default) { parseNetdiskStatus(vm.netdiskStatus()) }
    // Poll until the engine reports the requested state, for a bounded number of tries;
    // once it has settled, nothing more is done here.
    for (i in 0 until 9) { if (s.running == open) return; delay(300); s = withContext(Dispatchers.Default) { parseNetdiskStatus(vm.netdiskStatus()) } }
    // Reached only when the state never matched, so the last seen running value is published.
    running.value = s.running
    if (open && !s.running) hint.value = "网盘启动失败，请重试"
}
