/*
 * Cancels tasks concurrently in the receiver scope; awaitAll returns one result per id in input
 * order, with ordinary failures recorded as unsuccessful results rather than thrown.
 */
package com.telnebex.mobile.netdisk

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

// 并发取消任务（≤5 路并发）。
internal suspend fun CoroutineScope.cancelTasksInScope(ids: List<String>, api: NetdiskApi): List<CancelResult> {
    val sem = Semaphore(5)
    return ids.map { id ->
        async {
            // Caps concurrent cancelTask calls at five.
            sem.acquire()
            try { api.cancelTask(id); CancelResult(id, true, "") }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { CancelResult(id, false, e.message ?: "未知错误") }
            finally { sem.release() }
        }
    }.awaitAll()
}
