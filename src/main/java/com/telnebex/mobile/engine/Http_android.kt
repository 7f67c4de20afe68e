/*
 * Implements both exchanges for Android. On an IO thread, each opens an HttpURLConnection through
 * VpnNetworkHolder, sets it up and sends any body, then wraps the still-open connection in a
 * response object. If setup or sending throws, the connection is disconnected before the exception
 * is rethrown.
 */
package com.telnebex.mobile.engine

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android：经 openVpnBound 打开连接，定长流式写出 body。
 */
internal suspend fun httpExchange(
    method: String,
    url: String,
    body: ByteArray?,
    contentType: String?,
    timeoutMs: Int = 60_000,
): PlatformHttpResponse = withContext(Dispatchers.IO) {
    // 经 VpnNetworkHolder 打开连接（VPN 感知）。
    val conn = openVpnBound(URL(url))
    try {
        configureAndSend(conn, method, url, body, contentType, timeoutMs)
        PlatformHttpResponse(conn)
    } catch (e: Exception) {
        conn.disconnect()
        throw e
    }
}

/** 流式 HTTP：返回流式响应。 */
internal suspend fun httpStreamExchange(
    method: String,
    url: String,
    body: ByteArray?,
    contentType: String?,
    timeoutMs: Int = 60_000,
): PlatformStreamResponse = withContext(Dispatchers.IO) {
    val conn = openVpnBound(URL(url))
    try {
        configureAndSend(conn, method, url, body, contentType, timeoutMs)
        PlatformStreamResponse(conn)
    } catch (e: Exception) {
        conn.disconnect()
        throw e
    }
}

/** 经 VpnNetworkHolder 打开 HTTP 连接。 */
private fun openVpnBound(url: URL): HttpURLConnection {
    return VpnNetworkHolder.openConnection(url) as HttpURLConnection
}

/** 设超时 + 请求头 + 发送 body。普通与流式请求共用。 */
private fun configureAndSend(
    conn: HttpURLConnection,
    method: String,
    url: String,
    body: ByteArray?,
    contentType: String?,
    timeoutMs: Int,
) {
    conn.requestMethod = method
    // The connect timeout is fixed at 15000 ms for every call; only the read timeout follows
    // timeoutMs.
    conn.connectTimeout = 15_000   // 15s
    conn.readTimeout = timeoutMs
    conn.setRequestProperty("Accept", "*/*")
    if (body != null) {
        conn.doOutput = true
        // octet-stream applies only when a body arrives with an explicit null contentType, because
        // the public wrappers default to application/json.
        conn.setRequestProperty("Content-Type", contentType ?: "application/octet-stream")
        // 定长流式写：避免 HttpURLConnection 在内存中缓冲整包。
        conn.setFixedLengthStreamingMode(body.size)
        // Fixed-length mode must be set before the output stream is opened. The declared length
        // always equals body.size, and an empty array still sends a zero-length body.
        conn.outputStream.use { it.write(body) }
    }
}
