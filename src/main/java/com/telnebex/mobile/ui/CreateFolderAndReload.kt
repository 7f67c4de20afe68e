/*
 * Builds the new folder path by joining the current directory and the trimmed name, creates it
 * through the netdisk API, shows the result in hint on the main dispatcher, and then reloads the
 * listing. The reload runs even when mkdir fails, because runCatching catches the failure.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.NetEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.createFolderAndReload(
    model: AppViewModel,
    addr: String,
    cwd: MutableState<String>,
    name: MutableState<String>,
    hint: MutableState<String>,
    isLocal: Boolean,
    entries: MutableState<List<NetEntry>>,
    loadError: MutableState<String>
) {
    val result = runCatching {
        // An empty cwd means the root, so the name is used alone; for example, cwd "a" and name "
        // b " give "a/b".
        val path = if (cwd.value.isEmpty()) name.value.trim() else cwd.value + "/" + name.value.trim()
        model.netdiskApi(addr).mkdir(path)
    }
    launch(Dispatchers.Main) {
        hint.value = if (result.isSuccess) "已创建文件夹" else (result.exceptionOrNull()?.message ?: "创建失败")
    }
    reloadFiles(isLocal, model, addr, cwd, entries, hint, loadError)
}
