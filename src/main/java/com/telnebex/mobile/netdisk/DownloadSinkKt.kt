/*
 * Makes a file name a single path component, using download.bin when blank.
 */
@file:JvmName("DownloadSinkKt")

package com.telnebex.mobile.netdisk

internal fun sanitizeFileName(name: String): String {
    val s = name.replace(Regex("[\\\\/]"), "_").trim()
    return if (s.isEmpty()) "download.bin" else s
}
