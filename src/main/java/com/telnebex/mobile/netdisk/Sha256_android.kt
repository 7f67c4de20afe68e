/*
 * Computes a SHA-256 hash of a byte array with the JDK MessageDigest.
 */
package com.telnebex.mobile.netdisk

import java.security.MessageDigest

/**
 * Each call gets a new digest instance, so callers share no hashing state.
 */
internal fun sha256Digest(data: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(data)
