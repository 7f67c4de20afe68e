/*
 * Holds a connection's status, read at construction, and its whole body, falling back to the error
 * stream and then, for a non-2xx status, to empty bytes; a 2xx body that fails to read throws.
 */
package com.telnebex.mobile.engine

import java.net.HttpURLConnection

internal class PlatformHttpResponse(private val conn: HttpURLConnection) {
    val status: Int = conn.responseCode
    fun bodyBytes(): ByteArray = runCatching { (conn.inputStream ?: conn.errorStream).use { it.readBytes() } }
        .getOrElse { e -> conn.errorStream?.use { s -> s.readBytes() } ?: if (status in 200..299) throw e else ByteArray(0) }
}
