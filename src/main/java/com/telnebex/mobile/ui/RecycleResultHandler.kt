/*
 * Turns the outcome of a recycle request into a status line in hint and appends the exception
 * message on failure.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Report recycle result on Main. */
internal class RecycleResultHandler(
    private val r: Result<Unit>,
    private val hint: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        hint.value = if (r.isSuccess) "已移入回收站" else "删除失败: ${r.exceptionOrNull()?.message}"
    }
}
