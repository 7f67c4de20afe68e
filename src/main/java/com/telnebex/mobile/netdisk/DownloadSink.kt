/*
 * Describes where downloaded bytes land, with positional writes so chunks can arrive out of order
 * and a handle that can be stored for resuming.
 */
package com.telnebex.mobile.netdisk

/**
 * 下载落地文件接口。
 *
 * [writeAt] 在给定偏移处写入；[handle] 是本地写入句柄，可落盘进 [DownloadResume] 供下次恢复。
 */
internal interface DownloadSink {
    suspend fun writeAt(offset: Long, data: ByteArray, len: Int)

    suspend fun abandon()

    suspend fun close(success: Boolean)

    fun handle(): String

    /** 用户可见的落地位置。 */
    fun location(): String

    /** 是否成功沿用之前的句柄续写了现有文件。 */
    val resumed: Boolean
}

/**
 * Makes a file name a single path component, using download.bin when blank.
 */
internal fun sanitizeFileName(name: String): String {
    val s = name.replace(Regex("[\\\\/]"), "_").trim()
    return if (s.isEmpty()) "download.bin" else s
}
