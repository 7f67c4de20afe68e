/*
 * App self-update: asks the release server for the newest version of this platform, downloads the
 * APK into the app's files with progress, and hands it to the system installer.
 */
package com.telnebex.mobile.update

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.telnebex.mobile.engine.MivaNorContextHolder
import com.telnebex.mobile.engine.VpnNetworkHolder
import com.telnebex.mobile.engine.httpCall
import java.io.File
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** 发布服务器地址（设置项）；版本记录在 `$updateServerBase/api/app/version?os=`。 */
@Volatile var updateServerBase: String = "https://release.app.example"

const val updatePlatformOs = "android"

/** 服务器上的新版本：版本号、更新说明/日期、APK 地址。 */
data class UpdateInfo(
    val remoteVersion: String,
    val updated: String = "",
    val url: String,
)

/**
 * version and url are required, so a reply without them fails the decode and fetchUpdateInfo
 * throws. A missing updated field becomes "".
 */
@Serializable
private data class VersionRecord(val version: String, val updated: String = "", val url: String)

/**
 * Unknown keys in the server's reply are skipped, so extra fields do not fail the decode.
 */
private val updateJson = Json { ignoreUnknownKeys = true }

/** 有比 [currentVersion] 新的版本时返回它，否则 null；请求或解析失败时抛出。 */
suspend fun fetchUpdateInfo(os: String, currentVersion: String): UpdateInfo? {
    val base = updateServerBase.trimEnd('/')
    val raw = httpCall("GET", "$base/api/app/version?os=$os")
    val rec = updateJson.decodeFromString(VersionRecord.serializer(), raw.decodeToString())
    // The server version must be strictly newer. For example, remote "1.2" against current "1.2.0"
    // compares equal and returns null.
    if (compareVersions(rec.version, currentVersion) <= 0) return null
    val url = if (rec.url.startsWith("http://") || rec.url.startsWith("https://")) rec.url else base + "/" + rec.url.trimStart('/')
    return UpdateInfo(rec.version, rec.updated, url)
}

/** 按点分数字比较版本号，"1.10.0" > "1.9.2"；可带前缀 v，每段取开头的数字（"3-rc1" 按 3），缺的段按 0。 */
fun compareVersions(a: String, b: String): Int {
    // Trace: "v1.10.0-rc" gives [1, 10, 0]. A segment with no leading digits, or one too large for
    // Int, counts as 0.
    fun parts(v: String) = v.trimStart('v', 'V').split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val x = parts(a)
    val y = parts(b)
    // Runs over the longer list, padding the shorter one with 0. So "1.2" against "1.2.1" compares
    // 0 to 1 in the third place and returns a negative number.
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

class AppUpdater {
    /** 后台下载 APK 到 files 下的 updates/；[onProgress] 为百分比，[onResult] 为保存路径。 */
    fun downloadApk(info: UpdateInfo, onProgress: (Float) -> Unit, onResult: (Result<String>) -> Unit) {
        // Each call starts a new plain thread, and both callbacks run on that thread. A caller
        // that updates UI state must move to the main thread itself.
        Thread {
            // Any failure becomes a failed Result, whether the context is missing, the status is
            // not 2xx or an IO error occurs. onResult is called once per download.
            onResult(runCatching {
                val ctx = MivaNorContextHolder.get() ?: error("应用上下文未初始化")
                // The external files directory is used when present, else internal storage. A
                // failed mkdirs only shows up as an error when the file is opened.
                val dir = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "updates").apply { mkdirs() }
                // The name comes from the version, so downloading the same version again
                // overwrites the earlier file.
                val target = File(dir, "app-${info.remoteVersion}.apk")
                val conn = VpnNetworkHolder.openConnection(URL(info.url))
                try {
                    // The status check throws inside try, so the finally block still disconnects.
                    if (conn.responseCode !in 200..299) error("下载失败: HTTP ${conn.responseCode}")
                    // contentLengthLong is -1 when the length is unknown. Then no progress is
                    // reported during the copy, only the final 100.
                    val total = conn.contentLengthLong
                    var done = 0L
                    conn.inputStream.use { input ->
                        target.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                // With total 1,000,000 and 65,536 bytes read, progress is 6.5536.
                                if (total > 0) onProgress(done * 100f / total)
                            }
                        }
                    }
                } finally { conn.disconnect() }
                onProgress(100f)
                target.absolutePath
            })
        }.start()
    }

    /** 交给系统安装器；不允许安装未知应用时打开授权页并返回 false。 */
    fun installApk(path: String): Boolean {
        val ctx = MivaNorContextHolder.get() ?: return false
        // Without permission to install packages, this opens the settings page for this app and
        // returns false. Installation needs a second call after the user allows it.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            runCatching {
                ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            return false
        }
        return runCatching {
            // The authority must match a FileProvider declared as "<package>.fileprovider" that
            // exposes this path. Otherwise getUriForFile throws and the result is false.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", File(path))
            // NEW_TASK is needed because the app context is not an activity. The read grant lets
            // the installer open the content URI. true only means the installer was started.
            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }.isSuccess
    }
}
