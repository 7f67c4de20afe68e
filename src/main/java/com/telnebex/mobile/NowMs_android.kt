package com.telnebex.mobile

/**
 * Wall-clock time in milliseconds.
 */
actual fun nowMs(): Long = System.currentTimeMillis()
