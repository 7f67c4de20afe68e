package com.telnebex.mobile

/**
 * Wall-clock time in milliseconds.
 */
fun nowMs(): Long = System.currentTimeMillis()
