package com.telnebex.mobile.ui

// probe_confirm 弹框的请求：kind 为请求类型，ids / id 为待确认的项。
internal data class ConfirmAsk(val kind: String, val ids: List<String> = emptyList(), val id: String = "")
