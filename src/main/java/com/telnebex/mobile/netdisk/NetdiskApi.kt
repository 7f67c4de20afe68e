/*
 * Wraps the netdisk server's HTTP endpoints as suspend functions. Each one builds a plain-http URL
 * from the normalized host, calls httpCall or httpStreamCall, and maps the JSON reply into
 * NetEntry, NetTask, NetRecord, TrashItem or task-info values, skipping malformed items and
 * filling defaults for missing fields. Upload runs the whole chunk protocol itself: init, resume,
 * sequential chunk posts, then complete with one retry. Download exposes the separate steps
 * (initDownload, streamChunk, completeDownload, downloadTaskById) for a caller to sequence. The
 * only shared state is the host string and a lenient Json instance, so calls do not depend on each
 * other.
 */
package com.telnebex.mobile.netdisk

import com.telnebex.mobile.engine.HttpException
import com.telnebex.mobile.engine.StreamBody
import com.telnebex.mobile.engine.httpCall
import com.telnebex.mobile.engine.httpStreamCall
import com.telnebex.mobile.ui.theme.byteToHex
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.serializer

/*
 * Percent-encodes a string's UTF-8 bytes per RFC 3986, keeping unreserved ASCII characters as they
 * are.
 */
// RFC3986 百分号编码辅助函数。
// 未转义字节集 A-Z a-z 0-9 - _ . ~ ；其余逐字节 %XX 大写（含 '/' → %2F）。
internal fun enc(v: String): String {
    val sb = StringBuilder()
    for (b in v.encodeToByteArray()) {
        // Masking maps signed bytes to 0..255, so a byte of -61 becomes 0xC3 and is escaped.
        val code = b.toInt() and 0xFF
        val unreserved =
            (code in 0x30..0x39) || (code in 0x61..0x7A) || (code in 0x41..0x5A) ||
                code == 0x2D || code == 0x5F || code == 0x2E || code == 0x7E
        if (unreserved) sb.append(code.toChar())
        else sb.append('%').append(byteToHex(code).uppercase())
    }
    return sb.toString()
}

/**
 * 网盘服务端 HTTP API 客户端。
 */
class NetdiskApi(rawHost: String) {
    private val host = rawHost.removePrefix("http://").removePrefix("https://").trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true }

    private fun url(path: String, query: List<Pair<String, String>> = emptyList()): String {
        val qs = query.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
        return "http://$host$path" + if (qs.isEmpty()) "" else "?$qs"
    }

    /**
     * Reads the bytes as UTF-8 text and decodes them with the reified serializer for T; unknown
     * keys are ignored because of the json configuration above.
     */
    private inline fun <reified T> parse(bytes: ByteArray): T =
        json.decodeFromString(json.serializersModule.serializer<T>(), bytes.decodeToString())

    /**
     * Any exception, whether a network error or an HttpException, reports false instead of
     * propagating.
     */
    suspend fun health(): Boolean = try { httpCall("GET", url("/api/health")); true } catch (_: Exception) { false }

    /**
     * A reply without "entries" gives an empty list, but a reply that is not a JSON object makes
     * jsonObject throw.
     */
    suspend fun listFiles(path: String): List<NetEntry> {
        val resp = httpCall("GET", url("/api/files", listOf("path" to path)))
        val root = json.parseToJsonElement(resp.decodeToString()).jsonObject
        val arr = root["entries"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val name = o["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            if (name.isEmpty()) return@mapNotNull null
            // Fallback path when the server omits it or sends "": a parent "docs" and name "a.txt"
            // give "docs/a.txt", and the root "" gives just "a.txt".
            val computed = if (path.isEmpty()) name else "$path/$name"
            val full = o["path"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() } ?: computed
            // isDir and size default when absent, but a present value of the wrong JSON type makes
            // boolean or long throw.
            NetEntry(
                name = name, path = full,
                isDir = o["isDir"]?.jsonPrimitive?.boolean ?: false,
                size = o["size"]?.jsonPrimitive?.long ?: 0L,
                modTime = o["modTime"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        }
    }

    suspend fun mkdir(path: String) {
        httpCall("POST", url("/api/mkdir", listOf("path" to path)))
    }

    suspend fun remove(path: String) {
        httpCall("DELETE", url("/api/file", listOf("path" to path)))
    }

    suspend fun tasks(): List<NetTask> {
        val resp = httpCall("GET", url("/api/tasks"))
        val el = json.parseToJsonElement(resp.decodeToString())
        // Accepts either a bare JSON array or an object with a "tasks" array; any other shape
        // yields an empty list.
        val arr = el as? JsonArray ?: (el as? JsonObject)?.get("tasks")?.jsonArray ?: return emptyList()
        return arr.mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // Tasks without an id are skipped; name falls back to the "path" field and then to "".
            NetTask(
                id = id,
                name = o["name"]?.jsonPrimitive?.contentOrNull ?: o["path"]?.jsonPrimitive?.contentOrNull ?: "",
                state = o["state"]?.jsonPrimitive?.contentOrNull ?: "",
                kind = o["kind"]?.jsonPrimitive?.contentOrNull ?: "",
                size = o["size"]?.jsonPrimitive?.long ?: 0,
                doneBytes = o["doneBytes"]?.jsonPrimitive?.long ?: 0,
            )
        }
    }

    suspend fun cancelTask(id: String) {
        httpCall("DELETE", url("/api/tasks/$id"))
    }

    /** 并发批量取消（最多 5 路） */
    suspend fun cancelTasks(ids: List<String>): List<CancelResult> = coroutineScope {
        if (ids.isEmpty()) return@coroutineScope emptyList()
        // The semaphore caps in-flight cancel requests at CANCEL_PARALLELISM while all the
        // coroutines start at once.
        val sem = Semaphore(CANCEL_PARALLELISM)
        // map followed by awaitAll keeps the results in the same order as ids.
        ids.map { id ->
            async {
                sem.withPermit {
                    // Errors are caught per id, so one failed cancel becomes a false result
                    // instead of cancelling its siblings in the coroutineScope.
                    try {
                        cancelTask(id); CancelResult(id, true, null)
                    } catch (e: Exception) {
                        CancelResult(id, false, e.message)
                    }
                }
            }
        }.awaitAll()
    }

    suspend fun serverRecords(limit: Int = 200, action: String = "", ip: String = "", path: String = ""): List<NetRecord> {
        // limit is always sent; the action, ip and path filters are added only when non-empty.
        val q = buildList {
            add("limit" to limit.toString())
            if (action.isNotEmpty()) add("action" to action)
            if (ip.isNotEmpty()) add("ip" to ip)
            if (path.isNotEmpty()) add("path" to path)
        }
        val resp = httpCall("GET", url("/api/records", q))
        val root = json.parseToJsonElement(resp.decodeToString()).jsonObject
        val arr = root["records"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            NetRecord(
                ts = o["ts"]?.jsonPrimitive?.contentOrNull ?: "",
                action = o["action"]?.jsonPrimitive?.contentOrNull ?: "",
                path = o["path"]?.jsonPrimitive?.contentOrNull ?: "",
                size = o["size"]?.jsonPrimitive?.long ?: 0,
                ip = o["ip"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        }
    }

    suspend fun clearRecords(): Int {
        val resp = httpCall("DELETE", url("/api/records"))
        val root = json.parseToJsonElement(resp.decodeToString()).jsonObject
        // A missing "cleared" field gives -1, which callers can tell apart from a real count of 0.
        return root["cleared"]?.jsonPrimitive?.long?.toInt() ?: -1
    }

    // -------- 回收站 --------
    suspend fun trashList(limit: Int = 500): List<TrashItem> {
        val resp = httpCall("GET", url("/api/trash", listOf("limit" to limit.toString())))
        val root = json.parseToJsonElement(resp.decodeToString()).jsonObject
        val arr = root["items"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            TrashItem(
                id = id,
                path = o["path"]?.jsonPrimitive?.contentOrNull ?: "",
                isDir = o["isDir"]?.jsonPrimitive?.boolean ?: false,
                size = o["size"]?.jsonPrimitive?.long ?: 0,
                deletedAt = o["deletedAt"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        }
    }

    /** 请求体为 JSON：`{"id":"..."}` */
    suspend fun restoreTrash(id: String) {
        // JsonPrimitive's string form is a quoted, escaped JSON string, so quotes or backslashes
        // inside id cannot break the body.
        val body = """{"id":${JsonPrimitive(id)}}""".encodeToByteArray()
        httpCall("POST", url("/api/trash/restore"), body)
    }

    suspend fun purgeTrash(id: String) {
        // Same endpoint as clearTrash; the id query parameter is what limits the delete to one
        // item.
        httpCall("DELETE", url("/api/trash", listOf("id" to id)))
    }

    /** 返回清空条数 */
    suspend fun clearTrash(): Int {
        val resp = httpCall("DELETE", url("/api/trash"))
        val root = json.parseToJsonElement(resp.decodeToString()).jsonObject
        // As in clearRecords, -1 means the reply had no "purged" count.
        return root["purged"]?.jsonPrimitive?.long?.toInt() ?: -1
    }

    // -------- 下载分块协议 --------

    /**
     * POST /api/download/init {path, chunkSize}，返回 taskId 与 size。
     */
    suspend fun initDownload(path: String, chunkSize: Long): DownloadInit {
        // path is emitted as an escaped JSON string, and chunkSize as a bare JSON number.
        val body = """{"path":${JsonPrimitive(path)},"chunkSize":$chunkSize}""".encodeToByteArray()
        val resp = httpCall("POST", url("/api/download/init"), body)
        val root = json.parseToJsonElement(resp.decodeToString()).jsonObject
        return DownloadInit(
            taskId = root["taskId"]!!.jsonPrimitive.content,
            size = root["size"]?.jsonPrimitive?.long ?: 0L,
        )
    }

    /** POST /api/tasks/{id}/resume */
    suspend fun resumeTask(taskId: String) {
        httpCall("POST", url("/api/tasks/$taskId/resume"))
    }

    /** GET /api/download/chunk?taskId&index —— 返回流式响应体。 */
    suspend fun streamChunk(taskId: String, index: Int): StreamBody =
        httpStreamCall("GET", url("/api/download/chunk", listOf(
            "taskId" to taskId, "index" to index.toString(),
        )))

    /**
     * POST /api/download/complete?taskId —— 成功返回 null。
     * 409 = 还有缺块，返回 missing 索引列表；其它失败异常原样上抛。
     */
    suspend fun completeDownload(taskId: String): List<Int>? {
        try {
            httpCall("POST", url("/api/download/complete", listOf("taskId" to taskId)))
            return null
        } catch (e: HttpException) {
            if (e.status == 409) {
                // A 409 whose body is not a JSON object, or has no "missing" array, leaves list
                // null and falls through to rethrow.
                val missing = runCatching { json.parseToJsonElement(e.body.decodeToString()).jsonObject }.getOrNull()
                    ?.get("missing")?.jsonArray
                // Non-integer entries are dropped, so a 409 with "missing": [] returns an empty
                // list, which is still non-null and so still means not complete.
                val list = missing?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
                if (list != null) return list
            }
            throw e
        }
    }

    /**
     * GET /api/tasks?kind=download，按 id 查找下载任务；找不到返回 null。
     */
    suspend fun downloadTaskById(taskId: String): ServerTaskInfo? {
        val resp = httpCall("GET", url("/api/tasks", listOf("kind" to "download")))
        val root = json.parseToJsonElement(resp.decodeToString()).jsonObject
        // Unlike tasks(), only the object form with a "tasks" key is read here; a bare array ends
        // up in jsonObject and throws.
        val arr = root["tasks"]?.jsonArray ?: return null
        // Linear scan that returns the first item whose id matches; items without an id never
        // match.
        for (el in arr) {
            val o = el as? JsonObject ?: continue
            val id = o["id"]?.jsonPrimitive?.contentOrNull
            if (id != taskId) continue
            return ServerTaskInfo(
                id = taskId,
                state = o["state"]?.jsonPrimitive?.contentOrNull ?: "",
                path = o["path"]?.jsonPrimitive?.contentOrNull ?: "",
                size = o["size"]?.jsonPrimitive?.long ?: 0L,
                chunkSize = o["chunkSize"]?.jsonPrimitive?.long ?: 0L,
                modTime = o["modTime"]?.jsonPrimitive?.contentOrNull ?: "",
                doneChunks = o["doneChunks"]?.jsonArray
                    ?.mapNotNull { (it as? JsonPrimitive)?.intOrNull } ?: emptyList(),
            )
        }
        return null
    }

    /** 整文件下载到内存：init → resume → 逐块拉取 → complete。[onProgress](已收, 总数)。 */
    suspend fun download(path: String, onProgress: (Long, Long) -> Unit): ByteArray {
        val init = initDownload(path, DEFAULT_CHUNK.toLong())
        resumeTask(init.taskId)
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        val parts = ((init.size + DEFAULT_CHUNK - 1) / DEFAULT_CHUNK).coerceAtLeast(1)
        for (i in 0 until parts.toInt()) {
            val body = streamChunk(init.taskId, i)
            try {
                while (true) {
                    val n = body.read(buf, 0, buf.size)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                }
            } finally { body.close() }
            onProgress(out.size().toLong(), init.size)
        }
        completeDownload(init.taskId)?.let { throw NetdiskDownloadException("缺片: $it") }
        return out.toByteArray()
    }

    /** 分块上传：init → resume → 逐块 POST → complete；complete 报 missing 时再试一次。 */
    suspend fun upload(name: String, dir: String, data: ByteArray, onProgress: (Long, Long) -> Unit) {
        // The whole file is held in memory, so the total size and every chunk come from this
        // array.
        val sz = data.size
        val initBody = """{"name":${JsonPrimitive(name)},"dir":${JsonPrimitive(dir)},"size":$sz,"chunkSize":$DEFAULT_CHUNK}""".encodeToByteArray()
        val initResp = httpCall("POST", url("/api/upload/init"), initBody)
        // A missing taskId makes the !! throw before any chunk is sent.
        val taskId = json.parseToJsonElement(initResp.decodeToString()).jsonObject["taskId"]!!.jsonPrimitive.content
        // 激活任务
        httpCall("POST", url("/api/tasks/$taskId/resume"))

        // Ceiling division with a minimum of one: 10 MiB (10485760 bytes) gives (10485760 +
        // 4194303) / 4194304 = 3 parts of 4, 4 and 2 MiB, and empty data still posts one empty
        // chunk.
        val parts = ((sz + DEFAULT_CHUNK - 1) / DEFAULT_CHUNK).coerceAtLeast(1)
        var sent = 0L
        for (i in 0 until parts) {
            // The offset is computed in Long; end is clamped to the data size so the last chunk is
            // short.
            val st = i * DEFAULT_CHUNK.toLong()
            val end = minOf(st + DEFAULT_CHUNK, sz.toLong())
            val chunk = data.copyOfRange(st.toInt(), end.toInt())
            // Chunks are posted one after another in index order, and a failed chunk throws out of
            // upload before complete is tried.
            httpCall("POST", url("/api/upload/chunk", listOf("taskId" to taskId, "index" to i.toString())), chunk,
                "application/octet-stream")
            sent += end - st
            // Reports cumulative bytes against the total after each chunk; empty data reports (0,
            // 0) once.
            onProgress(sent, sz.toLong())
        }

        // The digest covers the whole array and goes to complete together with overwrite true.
        val sha = sha256Hex(data)
        var attempt = 0
        // At most two complete calls. A retry happens only when the first failure's body contains
        // "missing", and it re-sends no chunks. Exceptions other than HttpException propagate at
        // once.
        while (true) {
            try {
                httpCall("POST", url("/api/upload/complete", listOf("taskId" to taskId)),
                    """{"sha256":"$sha","overwrite":true}""".encodeToByteArray())
                break
            } catch (e: HttpException) {
                // On the second failure the exception is rethrown whatever its body says.
                if (attempt == 1) throw e
                // 仅当响应体提到 missing 时重试
                val body = e.body.decodeToString()
                if (!body.contains("missing")) throw e
                attempt++
            }
        }
    }

    companion object {
        /**
         * At most 16 download chunks are streamed at once.
         */
        const val PARALLEL_CHUNKS = 16
        /**
         * 4 MiB, i.e. 4194304 bytes per upload chunk.
         */
        const val DEFAULT_CHUNK = 4 * 1024 * 1024
        /**
         * Number of semaphore permits used by cancelTasks.
         */
        const val CANCEL_PARALLELISM = 5

        /** SHA-256 十六进制串 */
        fun sha256Hex(data: ByteArray): String {
            val d = sha256Digest(data)
            // Masking with 0xff turns a signed byte such as -1 into 255 before it reaches
            // byteToHex.
            return d.joinToString("") { byteToHex(it.toInt() and 0xff) }
        }
    }
}
