/*
 * Clears the busy flag and sets the hint to an upload success text naming the file, or to the
 * failure message.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState

internal fun showUploadResult(
    result: Result<Unit>,
    name: String,
    busy: MutableState<Boolean>,
    hint: MutableState<String>,
) {
    busy.value = false
    hint.value = result.fold(
        onSuccess = { "上传完成: $name" },
        onFailure = { "上传失败: ${it.message}" },
    )
}
