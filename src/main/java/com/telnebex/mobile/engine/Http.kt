/*
 * Wraps the platform exchange functions with a status check. A 2xx response yields its body, as
 * bytes or as an open stream. Any other status throws HttpException carrying the status code and
 * the error body.
 */
package com.telnebex.mobile.engine

/**
 * 非流式请求 → 原始字节体。非 2xx 抛 HttpException(含状态码与响应体)。
 * 平台只收发，不做重试。
 */
suspend fun httpCall(
    method: String,
    url: String,
    body: ByteArray? = null,
    contentType: String? = if (body != null) "application/json" else null,
): ByteArray {
    val resp = httpExchange(method, url, body, contentType)
    // The range is inclusive, so 204 returns its possibly empty body, while 199 or 304 throws.
    if (resp.status !in 200..299) {
        throw HttpException(resp.status, resp.bodyBytes())
    }
    return resp.bodyBytes()
}

/** 流式请求 → 字节流。非 2xx 抛 HttpException(含状态码与响应体)。 */
suspend fun httpStreamCall(
    method: String,
    url: String,
    body: ByteArray? = null,
    contentType: String? = if (body != null) "application/json" else null,
): StreamBody {
    val resp = httpStreamExchange(method, url, body, contentType)
    if (resp.status !in 200..299) {
        // 非 2xx 时最多读取 64KB 响应体，供异常携带错误信息。
        val stream = resp.body()
        val buf = ByteArray(8192)
        var out = ByteArray(0)
        try {
            // Reads 8 KB chunks until end of stream or until at least 65536 bytes are held. The
            // size check runs before each read, so the limit can be overshot: 65000 bytes plus one
            // full chunk ends at 73192. The stream is closed even if a read throws.
            while (out.size < 65536) {
                val n = stream.read(buf, 0, buf.size)
                if (n <= 0) break
                out += buf.copyOf(n)
            }
        } finally {
            stream.close()
        }
        throw HttpException(resp.status, out)
    }
    return resp.body()
}
