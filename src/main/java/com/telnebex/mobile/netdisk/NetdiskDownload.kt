/*
 * Downloads a host file into a local sink in fixed-size chunks, resuming from a stored journal
 * only when the local record and the live server task still agree on the file's identity.
 * downloadNetdiskFile runs each attempt: pickResumeJournal chooses between resuming and starting
 * fresh, fetchChunks pulls the pending chunks with bounded concurrency through fetchOneChunk, and
 * completeDownload is retried after repair fetches of chunks the server reports missing. The
 * journal in DownloadResumeStore is state shared by all of these; it is rewritten whole after
 * every chunk and removed only after commit. A gone source restarts the whole attempt once.
 */
package com.telnebex.mobile.netdisk

import com.telnebex.mobile.engine.HttpException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// 云盘下载核心:续传决策、分片并发拉取、缺片补拉与源文件 gone 后重开,
// 平台原语经 [DownloadResumeStore] / [DownloadSink] 注入。
// 1) pickResumeJournal — journal 命中且服务端任务 state ∈ LIVE_STATES、size/chunk/modTime 一致
//    → 沿用原 taskId/size, 只拉本地与服务端都确认完成之外的分片。
//    任一不符 → 丢弃旧 sink handle(任务仍存活则取消),全新创建任务。
// 2) 逐分片 streamChunk(index) → writeAt(sink, index*chunkSize),Semaphore 限制并发。
// 3) completeDownload 返回缺片列表 → 仅补拉缺片后重试,最多 MISSING_REPAIR_ROUNDS 轮。
// 4) 源文件 gone → 丢 journal + sink.abandon,从头重拉一次;再次 gone 则中止。

private const val CHUNK_ATTEMPTS = 3
/**
 * With 2, completeDownload is called at most three times: missing, repair (round 1), missing,
 * repair (round 2), missing, then the loop throws.
 */
private const val MISSING_REPAIR_ROUNDS = 2
/**
 * A server task in any other state is never resumed and forces a fresh task.
 */
private val LIVE_STATES = setOf("queued", "active", "paused")
private const val STREAM_BUF = 64 * 1024

/**
 * 下载 [path](host 上的文件)到本地。[fileSize]/[fileMtime] 来自先前的 stat,
 * 用于创建本地 sink 与续传 journal 身份校验。返回 sink 的落盘位置。[onProgress](rx, total)。
 */
suspend fun downloadNetdiskFile(
    api: NetdiskApi,
    path: String,
    fileName: String,
    fileSize: Long,
    fileMtime: String,
    onProgress: (Long, Long) -> Unit,
): String {
    val store = downloadResumeStore()
    val cs = DOWNLOAD_CHUNK_SIZE
    // Counts gone restarts across loop iterations and is never reset, so a second gone in the same
    // call aborts.
    var gone = 0

    while (true) {
        // 本轮的 sink,供各失败分支收尾。
        var sink: DownloadSink? = null
        try {
            // A non-null result pairs the journal entry with a server task whose size, chunk size
            // and modTime still match this stat.
            val resume = pickResumeJournal(store, api, path, fileName, fileSize, fileMtime, cs)
            sink = createDownloadSink(fileName, fileSize, resume?.first?.sinkHandle)
            // 只有旧 sink 成功复用时才沿用旧的服务端任务;否则丢弃旧 handle 并取消旧任务。
            val resumed = resume != null && sink.resumed
            // The journal matched but the sink could not reopen the old handle, so the old task's
            // chunks are useless and a fresh task is created below; a failed cancel is ignored.
            if (resume != null && !resumed) {
                abandonDownloadHandle(resume.first.sinkHandle)
                runCatching { api.cancelTask(resume.first.serverTaskId) }
            }
            val taskId: String
            val total: Long
            if (resume != null && resumed) {
                taskId = resume.first.serverTaskId
                total = resume.first.fileSize
            } else {
                val created = api.initDownload(path, cs)
                taskId = created.taskId
                total = created.size
            }
            // Called for both resumed and newly created tasks before any chunk is streamed.
            api.resumeTask(taskId)
            // 路径用规范化形式,确保 journal 身份匹配稳定。
            val rel = normalizeRelPath(path)
            val ctx = JournalCtx(rel, fileName, total, fileMtime, cs, chunkCount(total, cs))
            val done = (if (resume != null && resumed) resume.first.doneChunks.toMutableSet() else mutableSetOf())
            // 只信任本地 journal 与服务端同时确认完成的分片,其余全部重拉。
            val serverDone = if (resumed) api.downloadTaskById(taskId)?.doneChunks?.toSet() ?: emptySet() else emptySet()
            // Only chunks confirmed on both sides are skipped; e.g. local {0,1,2} and server
            // {1,2,3} give {1,2}, so 0, 3 and later chunks are fetched again.
            val doneSet = done.intersect(serverDone)
            // Writes the journal entry for this task and sink before any fetch, so a failure
            // partway through still leaves an entry to resume from.
            persistJournal(store, ctx, taskId, sink.handle(), done.toList())
            fetchChunks(
                api = api,
                taskId = taskId,
                sink = sink,
                pending = allIndexes(ctx.totalChunks) - doneSet,
                total = total,
                cs = cs,
                // rx 初值:已确认分片的总字节(最后一片可能更短,逐片累计)。
                initialDoneBytes = doneSet.sumOf { wantLen(it, total, cs) },
                onProgress = onProgress,
                store = store,
                ctx = ctx,
                localDone = done,
            )

            // complete:返回 null 表示已提交;否则返回服务端缺失的分片,补拉后重试。
            var repairRounds = 0
            while (true) {
                val d = api.completeDownload(taskId)
                if (d == null) break // committed
                if (repairRounds >= MISSING_REPAIR_ROUNDS) {
                    throw NetdiskDownloadException("服务端仍报缺片(${d.size} 片),补拉 $MISSING_REPAIR_ROUNDS 轮未成功")
                }
                repairRounds += 1
                // Progress restarts from total minus the missing chunks' lengths, e.g. 10 MiB
                // total with chunk 2 (2 MiB) missing starts at 8 MiB.
                fetchChunks(
                    api = api,
                    taskId = taskId,
                    sink = sink,
                    pending = d,
                    total = total,
                    cs = cs,
                    initialDoneBytes = total - d.sumOf { wantLen(it, total, cs) },
                    onProgress = onProgress,
                    store = store,
                    ctx = ctx,
                    localDone = done,
                )
            }
            // Closing with true happens only after the server confirmed the commit.
            sink.close(true)
            removeJournal(store, ctx.path) // 提交成功才删 journal;失败路径留 journal 供续传
            onProgress(total, total)
            return sink.location()
        } catch (g: SourceGoneException) {
            // 源文件已变更/删除:丢 journal + sink.abandon,外层循环从头重拉一次。
            sink?.abandon()
            removeJournal(store, normalizeRelPath(path))
            gone++
            if (gone >= 2) throw NetdiskDownloadException("服务器上的源文件已变更或被删除,下载中止")
        } catch (e: CancellationException) {
            // 已取消的协程里关闭 sink 也必须能挂起,故放进 NonCancellable。
            withContext(NonCancellable) {
                sink?.close(false)
            }
            // Rethrown unchanged so cancellation propagates; the Throwable branch below would
            // otherwise wrap it as a download error.
            throw e
        } catch (e: Throwable) {
            withContext(NonCancellable) {
                sink?.close(false)
            }
            // Any other failure, including an incomplete chunk, surfaces as
            // NetdiskDownloadException; the journal is left in place for a later resume.
            throw if (e is NetdiskDownloadException) e else NetdiskDownloadException(e.message ?: "下载失败")
        }
    }
}

// 续传 journal 命中判定:path/name/size/mtime/chunk 一致,
// 且服务端任务存在、state ∈ LIVE_STATES、size/chunk/modTime 与本地一致。
// 服务端任务不存在或不一致 → 丢弃 sink handle(任务仍存活则取消),返回 null 走全新创建。
private suspend fun pickResumeJournal(
    store: DownloadResumeStore,
    api: NetdiskApi,
    path: String,
    fileName: String,
    fileSize: Long,
    fileMtime: String,
    cs: Long,
): Pair<DownloadResume, ServerTaskInfo>? {
    val rel = normalizeRelPath(path)
    // Identity is the normalized path plus name, size, mtime and chunk size; any difference means
    // no resume.
    val resume = store.loadAll().find {
        it.path == rel && it.fileName == fileName && it.fileSize == fileSize &&
            it.fileMtime == fileMtime && it.chunkSize == cs
    } ?: return null
    val task = api.downloadTaskById(resume.serverTaskId)
    // An empty modTime is rejected before conversion; the times are compared via
    // modTimeEpochSeconds rather than as raw strings.
    if (task == null || task.state !in LIVE_STATES || task.size != fileSize ||
        task.chunkSize != cs || task.modTime.isEmpty() ||
        modTimeEpochSeconds(task.modTime) != modTimeEpochSeconds(fileMtime)
    ) {
        abandonDownloadHandle(resume.sinkHandle)
        // Cancels only a task that is still live; a cancel failure does not block the fresh start.
        if (task != null && task.state in LIVE_STATES) runCatching { api.cancelTask(resume.serverTaskId) }
        return null
    }
    return resume to task
}

// 有界并发拉取:Semaphore(NetdiskApi.PARALLEL_CHUNKS) + coroutineScope + joinAll。
// 每片成功后更新进度并落 journal。
private suspend fun fetchChunks(
    api: NetdiskApi,
    taskId: String,
    sink: DownloadSink,
    pending: Collection<Int>,
    total: Long,
    cs: Long,
    initialDoneBytes: Long,
    onProgress: (Long, Long) -> Unit,
    store: DownloadResumeStore,
    ctx: JournalCtx,
    localDone: MutableSet<Int>,
) {
    // With nothing pending, no progress is reported and no journal write happens.
    if (pending.isEmpty()) return
    val progressLock = Mutex()
    val journalLock = Mutex()
    // Shared by all chunk coroutines; progressLock serializes its updates and the onProgress
    // calls, and coerceIn keeps reported values within 0..total.
    var rx = initialDoneBytes
    onProgress(rx.coerceIn(0, total), total)
    val sem = Semaphore(NetdiskApi.PARALLEL_CHUNKS)

    // journalLock 串行化整张 journal 的读-改-写,避免并发保存互相覆盖。
    suspend fun persistChunkDone(
        journalLock: Mutex,
        localDone: MutableSet<Int>,
        store: DownloadResumeStore,
        ctx: JournalCtx,
        taskId: String,
        sink: DownloadSink,
        idx: Int,
    ) {
        journalLock.withLock {
            localDone.add(idx)
            // Entries for other paths are kept; this path's entry is replaced by one listing every
            // chunk finished so far.
            val cur = store.loadAll().filter { it.path != ctx.path }.toMutableList()
            cur += DownloadResume(ctx.path, ctx.fileName, ctx.fileSize, ctx.fileMtime, taskId, sink.handle(), ctx.chunkSize, ctx.totalChunks, localDone.sorted())
            store.saveAll(cur)
        }
    }

    // If one chunk throws, the scope cancels the sibling chunks and rethrows, so no chunk is
    // recorded unless its bytes were fully written.
    coroutineScope {
        pending.map { idx ->
            launch {
                sem.withPermit {
                    val want = wantLen(idx, total, cs)
                    fetchOneChunk(api, taskId, idx, sink, want, cs)
                    progressLock.withLock { rx += want; onProgress(rx.coerceIn(0, total), total) }
                    // Runs only after fetchOneChunk has written the chunk and checked its length,
                    // so the journal never lists a partly written chunk.
                    persistChunkDone(journalLock, localDone, store, ctx, taskId, sink, idx)
                }
            }
        }.joinAll()
    }
}

private suspend fun fetchOneChunk(
    api: NetdiskApi,
    taskId: String,
    idx: Int,
    sink: DownloadSink,
    want: Long,
    cs: Long,
) {
    // 错误 body 表明源文件 gone → 抛 SourceGoneException;其他 HttpException 原样传播。
    val body = try { api.streamChunk(taskId, idx) } catch (g: HttpException) {
        // Only an HTTP error whose body reports state gone becomes SourceGoneException, which
        // restarts the download in the caller.
        if (isGoneBody(g.body)) throw SourceGoneException() else throw g
    }
    try {
        // 整片排干写入 sink 的 idx*cs 偏移处,最后核对实际长度。
        var got = 0L
        // Each chunk owns the byte range starting at idx*cs, so concurrent chunks write to
        // disjoint regions of the sink.
        var offset = idx.toLong() * cs
        val buf = ByteArray(STREAM_BUF)
        while (true) {
            val n = body.read(buf, 0, buf.size)
            if (n <= 0) break
            sink.writeAt(offset, buf, n)
            offset += n
            got += n
        }
        // A short or overlong body fails the chunk, which keeps it out of the journal and out of
        // the progress count.
        if (got != want) {
            throw Exception("分片 $idx 不完整: got $got want $want")
        }
    } finally { body.close() }
}

private fun removeJournal(store: DownloadResumeStore, normPath: String) {
    // Rewrites the store without this path's entry; other downloads' entries stay.
    val cur = store.loadAll().filter { it.path != normPath }
    store.saveAll(cur)
}

/**
 * Same replace-by-path rule as persistChunkDone, but without the lock, since no chunk coroutines
 * are running yet when it is called.
 */
private fun persistJournal(store: DownloadResumeStore, ctx: JournalCtx, taskId: String, handle: String, done: List<Int>) {
    val cur = store.loadAll().filter { it.path != ctx.path }.toMutableList()
    cur += DownloadResume(ctx.path, ctx.fileName, ctx.fileSize, ctx.fileMtime, taskId, handle, ctx.chunkSize, ctx.totalChunks, done.sorted())
    store.saveAll(cur)
}

// 非末片恒满 cs;最后一片为 total - idx*cs。
private fun wantLen(idx: Int, total: Long, cs: Long): Long {
    // With 10 MiB total and 4 MiB chunks: idx 0 and 1 give 4 MiB, idx 2 gives 2 MiB; an index past
    // the end gives 0.
    val l = total - idx.toLong() * cs
    return if (l < cs) l.coerceAtLeast(0) else cs
}

// 文件分片总数:size=0 的空文件仍算 1 片。
private fun chunkCount(size: Long, cs: Long): Int =
    if (size <= 0) 1 else (size / cs + (if (size % cs != 0L) 1 else 0)).toInt()

/**
 * Paired with chunkCount: 10 MiB at 4 MiB per chunk gives 2 full chunks plus 1 partial, so indexes
 * 0..2.
 */
private fun allIndexes(totalChunks: Int): Set<Int> = (0 until totalChunks).toSet()

private val goneJson = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }

// 服务端 gone 判定:JSON body 的 state == "gone" → true;非 JSON 或解析失败 → false。
private fun isGoneBody(body: ByteArray): Boolean {
    // Malformed UTF-8 is replaced rather than rejected by decodeToString; a body that is not a
    // JSON object counts as not gone.
    val root = try { goneJson.parseToJsonElement(body.decodeToString()).jsonObject } catch (_: Throwable) { return false }
    return root["state"]?.jsonPrimitive?.contentOrNull == "gone"
}

/**
 * 4 MiB per chunk; it is also part of the journal identity, so a different value never resumes an
 * old journal.
 */
private const val DOWNLOAD_CHUNK_SIZE: Long = 4 * 1024 * 1024L
