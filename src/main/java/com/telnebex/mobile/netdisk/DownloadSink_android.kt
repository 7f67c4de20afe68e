/*
 * Android code to create a download sink and to delete a stored resume handle, whether it is a
 * content URI or a file path.
 */
package com.telnebex.mobile.netdisk

import android.net.Uri
import com.telnebex.mobile.engine.MivaNorContextHolder
import java.io.FileNotFoundException

/** 删除一个已落盘的 resume 句柄：content:// uri 走 ContentResolver，否则当绝对路径删。best-effort。*/
internal fun abandonDownloadHandle(handle: String) {
    val ctx = MivaNorContextHolder.get() ?: return
    if (handle.isEmpty()) return
    if (handle.startsWith("content://")) {
        runCatching { ctx.contentResolver.delete(Uri.parse(handle), null, null) }
    } else {
        runCatching { java.io.File(handle).delete() }
    }
}

/**
 * 创建下载落地句柄（[resumeHandle] 为上次落盘的本地句柄，可为 null）。
 */
@Throws(FileNotFoundException::class)
internal fun createDownloadSink(
    fileName: String,
    expectedSize: Long,
    resumeHandle: String?,
): DownloadSink {
    return AndroidDownloadSink(fileName, expectedSize, resumeHandle)
}
