/*
 * Steps that the netdisk screen's handlers share: reloading the listing and the trash, keeping the
 * local task journal, reporting a removal and starting a download with a first hint.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.JournalTask
import com.telnebex.mobile.netdisk.NetEntry
import com.telnebex.mobile.netdisk.TaskJournal
import com.telnebex.mobile.netdisk.TrashItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 本机网盘按 action 区分的接受开关。 */
internal val ALLOW_ACTIONS = listOf("upload", "download", "mkdir", "delete")

/** Lists cwd; on failure the list empties and loadError (with the cause in loadErrorDetail) is set. */
internal suspend fun reloadFiles(
    isLocal: Boolean,
    vm: AppViewModel,
    addr: String,
    cwd: MutableState<String>,
    entries: MutableState<List<NetEntry>>,
    hint: MutableState<String>,
    loadError: MutableState<String>,
    loadErrorDetail: MutableState<String>? = null,
) {
    val r = runCatching { vm.netdiskApi(addr).listFiles(cwd.value) }
    withContext(Dispatchers.Main) {
        entries.value = r.getOrDefault(emptyList())
        loadError.value = if (r.isSuccess) "" else if (isLocal) "本机网盘未启动或无法访问" else "无法访问对方网盘"
        loadErrorDetail?.value = r.exceptionOrNull()?.message ?: ""
    }
}

internal suspend fun reloadTrash(vm: AppViewModel, addr: String, hint: MutableState<String>, trashItems: MutableState<List<TrashItem>>) {
    val r = runCatching { vm.netdiskApi(addr).trashList() }
    withContext(Dispatchers.Main) {
        r.onSuccess { trashItems.value = it }.onFailure { hint.value = "加载回收站失败: ${it.message}" }
    }
}

private val journalLock = Any()

/** Stores [task] (replacing the record with its id) and shows this address's records, newest first. */
internal fun recordTask(journal: TaskJournal, addr: String, journalTasks: MutableState<List<JournalTask>>, task: JournalTask) {
    val all = synchronized(journalLock) {
        val list = journal.load().filter { it.id != task.id } + task
        journal.saveAll(list)
        list
    }
    journalTasks.value = all.filter { it.addr == addr }.sortedByDescending { it.createdAt }
}

internal fun showRemoveResult(result: Result<Unit>, hint: MutableState<String>) {
    hint.value = if (result.isSuccess) "已移入回收站" else "删除失败: ${result.exceptionOrNull()?.message}"
}

/** Shows the start hint, then runs the task with the same hint callback for its progress. */
internal fun toastUi(set: (String) -> Unit, run: ((String) -> Unit) -> Unit) {
    set("开始下载…")
    run(set)
}
