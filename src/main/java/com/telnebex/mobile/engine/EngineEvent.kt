/*
 * Holds one event as a serializable record: any field may be absent and then decodes to null,
 * while type falls back to "state", so a single class carries state, member, route and error
 * payloads alike.
 */
package com.telnebex.mobile.engine

import kotlinx.serialization.Serializable

/**
 * Property names are used as the serialized keys, so renaming a property in Kotlin changes the key
 * that must appear in the encoded message.
 */
@Serializable
data class EngineEvent(
    val type: String = "state",
    val state: String? = null,
    val uuid: String? = null,
    val name: String? = null,
    val device_name: String? = null,
    val name_net: String? = null,
    val ip: String? = null,
    val node_id: String? = null,
    val version: String? = null,
    val grpc_address: String? = null,
    val local_id: String? = null,
    val routes: List<String>? = null,
    val members: List<MemberUi>? = null,
    val online: Int? = null,
    val total: Int? = null,
    val network_name: String? = null,
    val error: String? = null,
    val recent: List<RecentUi>? = null,
    val netdisk_share: Boolean? = null,
    val connected_at: Long? = null,
    val log_debug: Boolean? = null,
)
