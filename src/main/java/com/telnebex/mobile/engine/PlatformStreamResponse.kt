/*
 * Exposes a connection's status and a suspending body reader; the stream is chosen lazily on first
 * read, falling back to the error stream.
 */
package com.telnebex.mobile.engine

import java.io.InputStream
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlatformStreamResponse(private val conn: HttpURLConnection) {
    val status: Int = conn.responseCode
    private val stream: InputStream? by lazy { runCatching { conn.inputStream ?: conn.errorStream }.getOrNull() ?: conn.errorStream }
    fun body(): StreamBody = object : StreamBody {
        override suspend fun read(buf: ByteArray, off: Int, len: Int): Int =
            withContext(Dispatchers.IO) { stream?.read(buf, off, len)?.takeIf { it > 0 } ?: 0 }
        override fun close() { runCatching { stream?.close() }; conn.disconnect() }
    }
}
