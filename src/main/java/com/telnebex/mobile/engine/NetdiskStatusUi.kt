package com.telnebex.mobile.engine

import kotlinx.serialization.Serializable

/** 网盘当前状态。 */
@Serializable
data class NetdiskStatusUi(
    val running: Boolean = false,
    val port: Int = 0,
    val share: Boolean = true,
)
