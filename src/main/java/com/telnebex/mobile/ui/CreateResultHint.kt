/*
 * Sets the hint to a success text, or a failure text with the error message.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState

internal fun showCreateResult(r: Result<Unit>, hint: MutableState<String>) {
    hint.value = if (r.isSuccess) "已创建" else "创建失败: ${r.exceptionOrNull()?.message}"
}
