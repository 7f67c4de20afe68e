package com.telnebex.mobile.netdisk

/** 取消单项下载的结果:id 为被取消项的标识,ok 表示是否成功,error 为错误描述。 */
data class CancelResult(
    val id: String,
    val ok: Boolean,
    val error: String?,
)
