/*
 * Uploads bytes into the current directory with percent progress in the hint, journals the outcome
 * as done or failed, then clears the busy flag, shows the result and reloads the listing. Upload
 * errors are caught, so they never skip the later steps.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.nowMs
import com.telnebex.mobile.netdisk.JournalTask
import com.telnebex.mobile.netdisk.NetEntry
import com.telnebex.mobile.netdisk.TaskJournal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Upload `bytes` to `cwd` as [name], record the task in the journal,
 * then reload the listing.
 */
internal suspend fun CoroutineScope.uploadAndReload(
    jid: String,
    addr: String,
    name: String,
    bytes: ByteArray,
    vm: AppViewModel,
    cwd: MutableState<String>,
    hint: MutableState<String>,
    journal: TaskJournal,
    journalTasks: MutableState<List<JournalTask>>,
    busy: MutableState<Boolean>,
    isLocal: Boolean,
    entries: MutableState<List<NetEntry>>,
    loadError: MutableState<String>,
    loadErrorDetail: MutableState<String>,
) {
    val up = runCatching {
        // Integer percentage with total clamped to at least 1 avoids dividing by zero; for example
        // 512 of 2048 bytes shows 25%.
        vm.netdiskApi(addr).upload(name, cwd.value, bytes) { done, total ->
            hint.value = "上传中 $name ${done * 100 / total.coerceAtLeast(1)}%"
        }
    }
    recordTask(
        journal, addr, journalTasks,
        JournalTask(
            jid,
            addr,
            "upload",
            name,
            bytes.size.toLong(),
            if (up.isSuccess) "done" else "failed",
            nowMs(),
        ),
    )
    // The UI update is launched, not awaited, so it can run alongside the reload that follows.
    launch(Dispatchers.Main) {
        busy.value = false
        hint.value = up.exceptionOrNull()?.let { "上传失败: ${it.message}" } ?: "上传完成: $name"
    }
    reloadFiles(isLocal, vm, addr, cwd, entries, hint, loadError, loadErrorDetail)
}
