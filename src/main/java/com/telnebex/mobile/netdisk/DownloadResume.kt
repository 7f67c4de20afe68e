package com.telnebex.mobile.netdisk

import kotlinx.serialization.Serializable

/**
 * 一条未完成（或可复用）的下载的断点续传记录。
 *
 * 落盘到 [DownloadResumeStore]。
 */
@Serializable
internal data class DownloadResume(
    /** 服务端文件路径。 */
    val path: String,
    val fileName: String,
    val fileSize: Long,
    val fileMtime: String,
    /** 服务端下载任务 id。 */
    val serverTaskId: String,
    /** 本地写入句柄（content:// uri 或绝对路径）。 */
    val sinkHandle: String,
    val chunkSize: Long,
    val totalChunks: Int,
    val doneChunks: List<Int> = emptyList(),
)
