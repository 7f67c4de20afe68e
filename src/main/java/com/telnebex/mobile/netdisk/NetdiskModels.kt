/*
 * The netdisk's value types and the shared pieces that the client, the download journal and the
 * local task journal use: file entries, records, journal tasks, the JSON settings of both journals
 * and the server's modTime reading.
 */
package com.telnebex.mobile.netdisk

import java.time.OffsetDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** 网盘目录项；path 为相对根的完整路径。 */
data class NetEntry(val name: String, val path: String, val isDir: Boolean, val size: Long, val modTime: String)

/** 服务端留痕记录。 */
data class NetRecord(val ts: String, val action: String, val path: String, val size: Long, val ip: String)

/** 本机传输任务记录（kind: upload | download；status: running | done | failed）。 */
@Serializable
data class JournalTask(
    val id: String,
    val addr: String,
    val kind: String,
    val label: String,
    val sizeTotal: Long,
    val status: String,
    val createdAt: Long,
)

/** 一次下载的 journal 身份：规范化路径、文件名、大小、mtime 与分片参数。 */
internal data class JournalCtx(
    val path: String,
    val fileName: String,
    val fileSize: Long,
    val fileMtime: String,
    val chunkSize: Long,
    val totalChunks: Int,
)

internal val journalJson = Json { ignoreUnknownKeys = true }

internal val resumeJson = Json { ignoreUnknownKeys = true }

internal fun downloadResumeStore(): DownloadResumeStore = DownloadResumeStore()

/**
 * RFC 3339 time (any fraction or offset) as epoch seconds, so equal instants written differently
 * compare equal; a plain number is taken as seconds, anything else gives -1.
 */
fun modTimeEpochSeconds(modTime: String): Long =
    runCatching { OffsetDateTime.parse(modTime).toEpochSecond() }.getOrElse { modTime.toLongOrNull() ?: -1 }
