/*
 * Runs one netdisk download on a background coroutine, reports progress through the caller's
 * string callback and records the outcome in the task journal. Invoking it launches the job on
 * vm.scope and stores that job in downloadJob so it can be cancelled. When the job ends, it clears
 * busy and downloadJob and sets the final hint on the main thread.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.JournalTask
import com.telnebex.mobile.netdisk.NetEntry
import com.telnebex.mobile.netdisk.TaskJournal
import com.telnebex.mobile.netdisk.downloadNetdiskFile
import com.telnebex.mobile.nowMs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Start downloading [en] (shows progress, journals result). */
internal class StartDownloadAction(
    private val vm: AppViewModel, private val addr: String, private val en: NetEntry,
    private val jid: String, private val journal: TaskJournal,
    private val journalTasks: MutableState<List<JournalTask>>,
    private val busy: MutableState<Boolean>, private val downloadJob: MutableState<Job?>,
    private val hint: MutableState<String>,
) : ((String) -> Unit) -> Unit {
    override fun invoke(set: (String) -> Unit) {
        val job = vm.scope.launch(Dispatchers.Default) {
            val r = runCatching {
                val api = vm.netdiskApi(addr)
                // Integer percentage: 512 of 2048 bytes gives 25. The total is raised to at least
                // 1, so a zero-size entry never divides by zero.
                downloadNetdiskFile(api, en.path, en.name, en.size, en.modTime) { d, t -> set("下载中 ${en.name} ${d * 100 / t.coerceAtLeast(1)}%") }
            }
            // runCatching also catches coroutine cancellation, so this flag tells a user cancel
            // apart from a real failure when the hint is chosen.
            val cancelled = r.exceptionOrNull() is CancellationException
            // NonCancellable lets the journal write and the state reset finish even after the job
            // was cancelled.
            withContext(NonCancellable) {
                recordTask(journal, addr, journalTasks, JournalTask(jid, addr, "download", en.name, en.size,
                    if (r.isSuccess) "done" else "failed", nowMs()))
                withContext(Dispatchers.Main) {
                    busy.value = false; downloadJob.value = null
                    hint.value = when {
                        r.isSuccess -> "已保存: ${r.getOrNull()}"
                        cancelled -> "下载已取消,已下载部分已保留,重新下载将断点续传"
                        else -> "下载失败: ${r.exceptionOrNull()?.message}"
                    }
                }
            }
        }
        downloadJob.value = job
    }
}
