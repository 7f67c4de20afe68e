/*
 * Decodes the engine's JSON strings: events for AppViewModel and the netdisk status.
 */
package com.telnebex.mobile.engine

import kotlinx.serialization.json.Json

private val engineJson = Json { ignoreUnknownKeys = true; coerceInputValues = true }

/** 解析引擎事件；非法 JSON 返回 null。 */
fun parseEngineEvent(raw: String): EngineEvent? =
    runCatching { engineJson.decodeFromString(EngineEvent.serializer(), raw) }.getOrNull()

/** 解析网盘状态；非法 JSON 按未运行处理。 */
fun parseNetdiskStatus(raw: String): NetdiskStatusUi =
    runCatching { engineJson.decodeFromString(NetdiskStatusUi.serializer(), raw) }.getOrDefault(NetdiskStatusUi())
