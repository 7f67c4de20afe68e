/*
 * Holds a connection's status, read at construction, and its whole body, falling back to the error
 * stream and then to empty bytes.
 */
package com.telnebex.mobile.engine

import java.net.HttpURLConnection

internal class PlatformHttpResponse(private val conn: HttpURLConnection) {
    val status: Int = conn.responseCode
    fun bodyBytes(): ByteArray = runCatching { (conn.inputStream ?: conn.errorStream).use { it.readBytes() } }
        .getOrElse { conn.errorStream?.use { s -> s.readBytes() } ?: ByteArray(0) }
}
