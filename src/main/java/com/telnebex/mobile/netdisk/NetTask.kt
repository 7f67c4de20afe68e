package com.telnebex.mobile.netdisk

import kotlinx.serialization.Serializable

/// A single netdisk transfer task. Every field defaults to an empty string or zero when it is absent
/// from the serialized form.
@Serializable
data class NetTask(
    val id: String = "",
    val name: String = "",
    val state: String = "",
    val kind: String = "",
    val size: Long = 0,
    val doneBytes: Long = 0,
)
