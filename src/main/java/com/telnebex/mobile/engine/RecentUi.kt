package com.telnebex.mobile.engine

import kotlinx.serialization.Serializable

/** 最近连接记录。 */
@Serializable
data class RecentUi(
    val uuid: String = "",
    val name: String = "",
    val last_link: Long = 0,
)
