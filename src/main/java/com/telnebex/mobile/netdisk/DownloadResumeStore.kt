/*
 * Stores every download resume record as one JSON array in the app files directory. The list is
 * read and written whole, so callers load, change and save it back.
 */
package com.telnebex.mobile.netdisk

import com.telnebex.mobile.engine.MivaNorContextHolder
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/**
 * JSON 落盘的断点续传记录库（`filesDir/netdisk_downloads.json`）。
 *
 * 经 [MivaNorContextHolder] 拿 Context 定位目录。读写失败一律静默。
 */
internal class DownloadResumeStore {

    private fun file(): File? {
        // With no Context there is no directory, so loading gives an empty list and saving does
        // nothing.
        val ctx = MivaNorContextHolder.get() ?: return null
        return File(ctx.filesDir, "netdisk_downloads.json")
    }

    fun loadAll(): List<DownloadResume> {
        val f = file() ?: return emptyList()
        if (!f.exists()) return emptyList()
        // A corrupt or unreadable file also yields an empty list.
        return runCatching {
            resumeJson.decodeFromString(ListSerializer(DownloadResume.serializer()), f.readText())
        }.getOrDefault(emptyList())
    }

    fun saveAll(list: List<DownloadResume>) {
        val f = file() ?: return
        runCatching {
            // This overwrites the whole file, and write errors are ignored.
            f.writeText(
                resumeJson.encodeToString(ListSerializer(DownloadResume.serializer()), list),
            )
        }
    }
}
