/*
 * Each test sets reply to a lambda that answers chosen requests from the proxy while the rest go
 * on to the real server, and reads seen to count or list the requests the client made. Files are
 * written straight into the disk root, listed through the API to get their size and modTime, and
 * downloaded into a temporary Download folder. The download tests cancel transfers mid-way to
 * leave journal entries, change the source's mtime, or force 409 answers from complete, and then
 * check which init, chunk and complete requests followed. Smaller tests check upload retries,
 * tolerant JSON parsing and name helpers.
 */
package com.telnebex.mobile.netdisk

import com.sun.net.httpserver.HttpServer
import com.telnebex.mobile.engine.HttpException
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AppHost
import stubs.host.DownloadsProvider
import stubs.netdisk.NetdiskServer

/** The client's rules against a NetdiskServer behind a loopback proxy that counts requests and can answer some itself. */
@RunWith(RobolectricTestRunner::class)
class NetdiskRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var root: File
    private lateinit var disk: NetdiskServer
    private lateinit var proxy: HttpServer
    private lateinit var api: NetdiskApi
    /**
     * Proxy handler threads append to this queue while the test thread reads and clears it.
     */
    private val seen = ConcurrentLinkedQueue<String>()
    /** Answers a request ("METHOD /path?query") itself with (status, JSON) instead of forwarding, when not null. */
    @Volatile private var reply: (String) -> Pair<Int, String>? = { null }
    /** When set, the connection drops after the body's first part is sent. */
    @Volatile private var cut = false
    /**
     * The chunk size the tests assume: 4 shl 20 = 4,194,304 bytes. Chunk i covers bytes i*cs up to
     * (i+1)*cs.
     */
    private val cs = 4 shl 20

    @Before fun start() {
        // Saved downloads go into this folder, and the tests read them back through
        // DownloadsProvider.root.
        AppHost.serveDownloads(tmp.newFolder("Download"))
        root = tmp.newFolder("disk")
        // Port 0 picks a free port, which forward() reads back with port().
        disk = NetdiskServer(root.toPath()).apply { start("127.0.0.1", 0) }
        proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val key = "${ex.requestMethod} ${ex.requestURI}"
                seen += key
                // The request body is read before replying or forwarding, so POST data reaches the
                // real server.
                val body = ex.requestBody.readBytes()
                val (status, out) = reply(key)?.let { it.first to it.second.toByteArray() } ?: forward(ex.requestMethod, ex.requestURI.toString(), body)
                // With cut set, the headers announce a streamed body (length 0) and one write is
                // flushed. The handler then throws, so the exchange ends without finishing the
                // body.
                if (cut) { ex.sendResponseHeaders(status, 0); ex.responseBody.apply { write(out); flush() }; error("connection dropped") }
                // A length of -1 tells HttpServer there is no body, for empty responses.
                ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            // A cached pool lets the proxy serve overlapping requests in parallel.
            executor = Executors.newCachedThreadPool()
            start()
        }
        // The client only ever talks to the proxy, never straight to the disk server.
        api = NetdiskApi("127.0.0.1:${proxy.address.port}")
    }

    @After fun stop() { proxy.stop(0); disk.stop() }

    private fun forward(method: String, uri: String, body: ByteArray): Pair<Int, ByteArray> {
        // Replays the request on the real server. A status of 400 or above is read from
        // errorStream, so error JSON passes through with its status, and a null stream gives an
        // empty body.
        val c = URL("http://127.0.0.1:${disk.port()}$uri").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body.isNotEmpty()) { c.doOutput = true; c.outputStream.use { it.write(body) } }
        val s = c.responseCode
        return s to ((if (s < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
    }

    private fun count(prefix: String) = seen.count { it.startsWith(prefix) }
    /**
     * The byte pattern depends on position, so a chunk written at the wrong offset changes the
     * file.
     */
    private fun put(name: String, size: Int) = ByteArray(size) { (it * 7 + it / 4099).toByte() }.also { root.resolve(name).writeBytes(it) }
    /**
     * Lists the root through the API, so the entry carries the server's size and modTime.
     */
    private fun stat(name: String) = runBlocking { api.listFiles("") }.first { it.name == name }
    private fun download(e: NetEntry, onProgress: (Long, Long) -> Unit = { _, _ -> }) =
        runBlocking { downloadNetdiskFile(api, e.path, e.name, e.size, e.modTime, onProgress) }
    private fun saved(name: String) = DownloadsProvider.root.resolve(name)

    /** Starts a download of [e] and cancels it once [chunks] chunks are in. */
    private fun cancelAfter(e: NetEntry, chunks: Int) = runBlocking {
        // The progress callback cancels the enclosing scope once the bytes done reach chunks * cs.
        // The download then ends with a CancellationException and leaves its resume journal entry
        // behind.
        val job = async { coroutineScope { downloadNetdiskFile(api, e.path, e.name, e.size, e.modTime) { d, _ -> if (d >= chunks.toLong() * cs) cancel() } } }
        assertTrue(runCatching { job.await() }.exceptionOrNull() is CancellationException)
    }

    @Test fun resumeReusesALiveMatchingTaskElseStartsFreshAndCancelsTheOld() {
        // 10 * cs + 5 bytes makes 11 chunks, indexes 0..10, the last one 5 bytes long.
        val data = put("big.bin", 10 * cs + 5)
        val e = stat("big.bin")
        cancelAfter(e, 2)
        val journal = DownloadResumeStore().loadAll().single()
        val kept = journal.doneChunks
        // Some of the 11 chunks finished before the cancel, but not all of them.
        assertTrue(kept.isNotEmpty() && kept.size < 11)
        // The chunks already in stay untouched: mark them locally and see that no fetch overwrites them.
        saved("big.bin").let { f -> val b = f.readBytes(); kept.forEach { i -> b.fill(0x55, i * cs, minOf(b.size, (i + 1) * cs)) }; f.writeBytes(b) }
        seen.clear()
        download(e)
        // The journal's task is still live and matches, so the resume makes no new init.
        assertEquals(0, count("POST /api/download/init"))
        // Only the chunk indexes not yet done are fetched.
        assertEquals((0..10).toSet() - kept.toSet(), seen.filter { it.startsWith("GET /api/download/chunk") }.map { it.substringAfter("index=").toInt() }.toSet())
        val got = saved("big.bin").readBytes()
        // The expected bytes keep the 0x55 marks, which shows that the finished chunks were never
        // rewritten.
        kept.forEach { i -> data.fill(0x55, i * cs, minOf(data.size, (i + 1) * cs)) }
        assertArrayEquals(data, got)
        // A finished download removes its journal entry.
        assertTrue(DownloadResumeStore().loadAll().isEmpty())

        // The listing was read before the file changed: the task made at init has another modTime than the journal.
        val two = put("two.bin", 3 * cs)
        val old = stat("two.bin")
        // Sets the mtime a minute ahead after the listing was read, so the task made at init and
        // the stale listing disagree on modTime.
        root.resolve("two.bin").setLastModified(System.currentTimeMillis() + 60_000)
        cancelAfter(old, 1)
        val stale = DownloadResumeStore().loadAll().single().serverTaskId
        seen.clear()
        download(old)
        // The mismatch leads to exactly one fresh init, and the stale task is cancelled on the
        // server.
        assertEquals(1, count("POST /api/download/init"))
        assertEquals("cancelled", runBlocking { api.tasks() }.single { it.id == stale }.state)
        assertArrayEquals(two, saved("two.bin").readBytes())
        // Only the finished files remain, because the stale partial file was removed.
        assertEquals(setOf("big.bin", "two.bin"), DownloadsProvider.root.list()!!.toSet()) // the old part was dropped
    }

    @Test fun missingChunksAreRefetchedTwiceAtMostAndAGoneSourceRestartsOnce() {
        val data = put("a.bin", 2 * cs + 9)
        var completes = 0
        // The first complete gets a 409 listing chunk 1 as missing. Later completes are forwarded.
        reply = { if (it.startsWith("POST /api/download/complete") && ++completes == 1) 409 to """{"missing":[1]}""" else null }
        download(stat("a.bin"))
        // Chunk 1 is fetched twice, once in the normal pass and once after the 409.
        assertEquals(listOf(1, 1), seen.filter { it.startsWith("GET /api/download/chunk") }.map { it.substringAfter("index=").toInt() }.filter { it == 1 })
        assertArrayEquals(data, saved("a.bin").readBytes())

        seen.clear()
        // Every complete now reports chunk 0 missing. After the first attempt the client refetches
        // at most twice, so three completes are sent before it throws.
        reply = { if (it.startsWith("POST /api/download/complete")) 409 to """{"missing":[0]}""" else null }
        assertTrue(runCatching { download(stat("a.bin")) }.exceptionOrNull() is NetdiskDownloadException)
        assertEquals(3, count("POST /api/download/complete"))
        reply = { null }

        // The source changes as each attempt starts: once restarts from a new task, twice gives up.
        val g = put("g.bin", 2 * cs)
        // Bumps g.bin's mtime when progress reports 0 bytes, while touches allows it. With touches
        // = 1 the single bump sets now + 120 s. With touches = 2 the two starts set now + 180 s
        // and then now + 120 s, so every bump changes the mtime.
        var touches = 1
        val touch: (Long, Long) -> Unit = { d, _ -> if (d == 0L && touches-- > 0) root.resolve("g.bin").setLastModified(System.currentTimeMillis() + 60_000L * (touches + 2)) }
        seen.clear()
        download(stat("g.bin"), touch)
        // Two inits: the first task saw the source change, and the client restarted once with a
        // new task.
        assertEquals(2, count("POST /api/download/init"))
        assertEquals(listOf("g.bin"), DownloadsProvider.root.list()!!.filter { it.startsWith("g") }) // the gone part was dropped
        assertArrayEquals(g, saved("g.bin").readBytes())
        // Two bumps mean the restarted task also sees a change, so the client gives up with a
        // message containing '源文件'.
        touches = 2
        val err = runCatching { download(stat("g.bin"), touch) }.exceptionOrNull()
        assertTrue(err is NetdiskDownloadException && "源文件" in err.message!!)
    }

    @Test fun uploadRetriesCompleteOnceAndOnlyForMissing() = runBlocking {
        val data = ByteArray(cs + 3) { it.toByte() }
        // Clears seen, then answers the first answers.size upload completes with the given pairs
        // in order and forwards any later ones.
        fun completeFails(vararg answers: Pair<Int, String>) { var n = 0; seen.clear()
            reply = { if (it.startsWith("POST /api/upload/complete") && n < answers.size) answers[n++] else null } }
        completeFails(409 to """{"error":"missing chunks","missing":[0]}""")
        api.upload("u.bin", "", data) { _, _ -> }
        assertArrayEquals(data, root.resolve("u.bin").readBytes())
        // One 409 with missing chunks leads to one resend and a second complete, which succeeds.
        assertEquals(2, count("POST /api/upload/complete"))
        completeFails(409 to """{"missing":[1]}""", 409 to """{"missing":[1]}""")
        // A second 409 is not retried. The HttpException with status 409 surfaces after two
        // completes.
        assertEquals(409, (runCatching { api.upload("v.bin", "", data) { _, _ -> } }.exceptionOrNull() as HttpException).status)
        assertEquals(2, count("POST /api/upload/complete"))
        completeFails(422 to """{"error":"sha256 mismatch"}""")
        // A failure other than 409, here 422, is not retried at all, so one complete is sent.
        assertEquals(422, (runCatching { api.upload("w.bin", "", data) { _, _ -> } }.exceptionOrNull() as HttpException).status)
        assertEquals(1, count("POST /api/upload/complete"))
    }

    @Test fun listingAndTaskParsing() = runBlocking {
        // An entry with an empty path gets dir + '/' + name, or just the name at the root. Entries
        // with an empty or missing name, and non-objects, are dropped, and missing fields default
        // to false, 0 and "".
        reply = { if (it.startsWith("GET /api/files")) 200 to """{"entries":[{"name":"a","path":""},{"name":""},{"path":"x"},5,
            {"name":"d","path":"docs/d","isDir":true,"size":3,"modTime":"t"}]}""" else null }
        assertEquals(listOf(NetEntry("a", "docs/a", false, 0, ""), NetEntry("d", "docs/d", true, 3, "t")), api.listFiles("docs"))
        assertEquals("a", api.listFiles("").first().path)
        // Tasks come as a bare array or under 'tasks', and any other shape gives an empty list.
        // Entries without an id and non-objects are dropped. The second field comes from path, or
        // from name when there is no path.
        reply = { if (it.startsWith("GET /api/tasks")) 200 to """[{"id":"1","path":"p/q","size":4},{"name":"no id"},7]""" else null }
        assertEquals(listOf(NetTask("1", "p/q", "", "", 4, 0)), api.tasks())
        reply = { if (it.startsWith("GET /api/tasks")) 200 to """{"tasks":[{"id":"2","name":"n","kind":"upload"}]}""" else null }
        assertEquals(listOf(NetTask("2", "n", "", "upload", 0, 0)), api.tasks())
        reply = { if (it.startsWith("GET /api/tasks")) 200 to """{"other":1}""" else null }
        assertTrue(api.tasks().isEmpty())
        reply = { if (it.startsWith("POST /api/mkdir")) 200 to """{"ok":true}""" else null }
        // The mkdir reply is cut mid-body, and the client surfaces that as an IOException.
        cut = true
        assertTrue(runCatching { api.mkdir("m") }.exceptionOrNull() is java.io.IOException)
    }

    @Test fun encodingAndNames() {
        // Letters, digits and '-_.~' stay as they are. A space, '/', '+' and non-ASCII bytes are
        // percent-encoded from UTF-8 with uppercase hex.
        assertEquals("aZ0-_.~%20%2F%E4%B8%AD%2B", enc("aZ0-_.~ /中+"))
        // Backslashes become '/', repeated, leading and trailing slashes collapse, and an empty
        // result becomes '.'.
        assertEquals(listOf("a/b", ".", ".", "x"), listOf("\\a//b/", "///", "", "x").map(::normalizeRelPath))
        // Separators become '_' and the name is trimmed. A blank name becomes download.bin.
        assertEquals(listOf("a_b_c", "download.bin", "x y"), listOf("a/b\\c", "  ", " x y ").map(::sanitizeFileName))
    }
}
