/*
 * Creates a folder named by the trimmed input inside the current directory, posts a result hint on
 * the main thread, then reloads the listing whether or not creation succeeded.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.NetEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.createNetdiskFolder(
    vm: AppViewModel,
    addr: String,
    cwd: MutableState<String>,
    name: MutableState<String>,
    hint: MutableState<String>,
    isLocal: Boolean,
    entries: MutableState<List<NetEntry>>,
    loadError: MutableState<String>,
    loadErrorDetail: MutableState<String>,
) {
    // runCatching captures failures from netdiskApi or mkdir, so the hint and the reload still
    // run.
    val mk = runCatching {
        val api = vm.netdiskApi(addr)
        // An empty cwd means the top level: name " a " gives "a", and cwd "x" gives "x/a".
        val path = if (cwd.value.isEmpty()) name.value.trim() else "${cwd.value}/${name.value.trim()}"
        api.mkdir(path)
    }
    launch(Dispatchers.Main) {
        hint.value = if (mk.isSuccess) "已创建" else "创建失败: ${mk.exceptionOrNull()?.message}"
    }
    reloadFiles(isLocal, vm, addr, cwd, entries, hint, loadError, loadErrorDetail)
}
