package com.telnebex.mobile.netdisk

/** 服务端任务条目（doneChunks 为已完成的分片序号）。 */
data class ServerTaskInfo(
    val id: String,
    val state: String,
    val path: String,
    val size: Long,
    val chunkSize: Long,
    val modTime: String,
    val doneChunks: List<Int>,
)
