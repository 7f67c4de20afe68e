package com.telnebex.mobile.engine

import kotlinx.serialization.Serializable

/** UI 侧用的成员信息 */
@Serializable
data class MemberUi(
    val id: String = "",
    val p2p_id: String = "",
    val name: String = "",
    val ip: String = "",
    val status: String = "",
    val os: String = "",
    val version: String = "",
    val endpoint: String = "",
    val netdisk_addr: String = "",
    val local: Boolean = false,
    /** 连接类型 */
    val conn_type: String = ""
)
