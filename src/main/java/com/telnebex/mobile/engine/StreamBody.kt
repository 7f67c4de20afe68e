/*
 * Suspending chunked byte reader over a response body, closed by its owner.
 */
package com.telnebex.mobile.engine

interface StreamBody { suspend fun read(buf: ByteArray, off: Int, len: Int): Int; fun close() }
