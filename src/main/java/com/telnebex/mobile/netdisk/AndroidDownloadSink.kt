/*
 * Writes downloaded bytes at arbitrary offsets into a file that becomes visible only after a
 * successful close. On API 29 and above it writes through the file descriptor of a pending
 * MediaStore Downloads entry, either newly inserted or reopened from a resume handle. Below API 29
 * it writes a .part file in the app's downloads directory and renames it on success. The
 * constructor opens the target, writeAt does positioned writes under a mutex, close flushes and
 * finalizes, and abandon closes and then deletes the target.
 */
package com.telnebex.mobile.netdisk

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.telnebex.mobile.engine.MivaNorContextHolder
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Android 落盘 sink:
 *  - API ≥ 29 写入"Download/"(MediaStore + is_pending,用持久 URI 续传);
 *  - 低 API 退化到 app 专属目录下的 netdisk/(需 MivaNorContextHolder 有应用上下文)。
 *  写入、收尾与清理的 fd/IO 全跑在 Dispatchers.IO。 */
class AndroidDownloadSink(fileName: String, expectedSize: Long, resumeHandle: String?) : DownloadSink {
    private val ctx: Context = MivaNorContextHolder.get() ?: throw IllegalArgumentException("应用上下文未初始化,无法落盘")
    private val name: String = sanitizeFileName(fileName)
    private val mutex = Mutex()

    private var uri: Uri? = null
    private var pfd: ParcelFileDescriptor? = null
    private var out: FileOutputStream? = null
    private var channel: FileChannel? = null
    private var legacyPart: File? = null
    /**
     * True only when a saved resume handle reopened an existing partial target.
     */
    override val resumed: Boolean
    private var closed: Boolean = false

    init {
        if (Build.VERSION.SDK_INT >= 29) {
            // Q+:MediaStore + is_pending;若有持久句柄且可写,拼接续传
            val existing: ParcelFileDescriptor? = if (resumeHandle != null) try {
                ctx.contentResolver.openFileDescriptor(Uri.parse(resumeHandle), "rw")
            } catch (_: Throwable) { null } else null
            if (existing != null) {
                uri = Uri.parse(resumeHandle!!); pfd = existing; resumed = true
            } else {
                val newUri = insertPending(name) ?: throw IllegalStateException("MediaStore 建档失败(下载文件夹不可写)")
                val fd = ctx.contentResolver.openFileDescriptor(newUri, "rw")
                    ?: run { ctx.contentResolver.delete(newUri, null, null); throw IllegalStateException("打开下载文件失败") }
                uri = newUri; pfd = fd; resumed = false
            }
            // Wrapping the descriptor gives a channel with positioned writes; pfd is still closed
            // separately in close.
            val jfos = FileOutputStream(pfd!!.fileDescriptor)
            out = jfos; channel = jfos.channel
        } else {
            // Falls back to filesDir when getExternalFilesDir returns null.
            val base = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir, "netdisk")
            base.mkdirs()
            val part = File(base, "$name.part")
            // Resume requires the handle to equal this .part file's absolute path, which is the
            // value handle() returns for the same sanitized name, and the file to exist before
            // opening it in rw mode creates it.
            resumed = resumeHandle == part.absolutePath && part.exists()
            val raf = RandomAccessFile(part, "rw")
            legacyPart = part; channel = raf.channel
            if (resumed) try { channel?.size() } catch (_: Throwable) {}
            try { raf.setLength(expectedSize) } catch (_: Throwable) {}  // 预分配;不支持就算
        }
    }

    private fun insertPending(name: String): Uri? {
        val ext = name.substringAfterLast('.', "").lowercase()
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        return ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
    }

    override suspend fun writeAt(offset: Long, data: ByteArray, len: Int): Unit = withContext(Dispatchers.IO) {
        check(!closed) { "sink 已关闭" }
        mutex.withLock {
            val ch = channel ?: error("sink 已关闭")
            // Positioning on every call lets chunks arrive in any order; holding the mutex keeps
            // position and write together when callers run concurrently.
            ch.position(offset)
            val bb = ByteBuffer.wrap(data, 0, len)
            // A channel write may consume only part of the buffer, so this loops until all len
            // bytes are written.
            while (bb.hasRemaining()) ch.write(bb)
        }
    }

    override suspend fun close(success: Boolean): Unit = withContext(Dispatchers.IO) {
        if (closed) return@withContext
        mutex.withLock {
            closed = true
            // 先同步到磁盘再收尾
            runCatching { channel?.force(true) }
            runCatching { channel?.close() }; runCatching { out?.close() }; runCatching { pfd?.close() }
            channel = null; out = null; pfd = null
            // The uri or legacyPart is kept here, so handle() and abandon still refer to the
            // partial target.
            if (!success) return@withLock  // 暂停/失败:保留 pending/.part 等续传
            val u = uri
            if (u != null) {
                // Clearing IS_PENDING publishes the file in Download.
                val values = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                ctx.contentResolver.update(u, values, null, null)
            } else {
                val part = legacyPart ?: error("落盘收尾失败: 无 .part 文件")
                val dst = File(part.parentFile, name)
                // Removes any file already using the final name so the rename can succeed.
                dst.delete()
                check(part.renameTo(dst)) { "落盘收尾失败: ${part.path} → ${dst.path}" }
                legacyPart = null
            }
        }
    }

    override suspend fun abandon(): Unit = withContext(Dispatchers.IO) {
        if (!closed) close(false)
        uri?.let { runCatching { ctx.contentResolver.delete(it, null, null) } }
        legacyPart?.let { runCatching { it.delete() } }
        uri = null; legacyPart = null
    }

    /**
     * Gives the content URI or the .part path, the forms the constructor accepts as resumeHandle.
     */
    override fun handle(): String = uri?.toString() ?: (legacyPart?.absolutePath ?: "")

    override fun location(): String = if (uri != null) "下载文件夹/$name" else "netdisk/$name"
}
