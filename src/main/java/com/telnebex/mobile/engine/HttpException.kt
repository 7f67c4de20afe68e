package com.telnebex.mobile.engine

/** Non-2xx HTTP response. */
class HttpException(val status: Int, val body: ByteArray) :
    Exception("HTTP $status: ${body.decodeToString().take(200)}")
