/*
 * Stand-in for the netdisk HTTP file server that runs inside the app's Go engine. The engine cannot
 * be had, so this small JDK-only server replaces it: it speaks the HTTP/JSON protocol that
 * NetdiskApi and NetdiskDownload use and does real file work on one root folder (listing, mkdir, a
 * restorable trash, an in-memory action log called "records", and the chunked download and upload
 * task protocol).
 *
 * Internal state on disk lives in two reserved folders directly under the root, which are never
 * listed and cannot be addressed by clients: ".trash/<id>/{item,meta.json}" holds deleted entries
 * (reloaded on construction, so the trash survives a restart) and ".parts/<taskId>.part" holds
 * upload bytes until complete. Tasks and records are kept in memory only.
 */
package stubs.netdisk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardOpenOption.*;

/**
 * Serves a JSON-over-HTTP API from one root folder. start binds an HttpServer whose single context
 * passes every request to handle, which calls route; route picks a handler by method and raw path
 * and sends the returned map or list as JSON with status 200, while an HttpError thrown below
 * becomes its status and body. Four pieces of shared state each have their own lock: the trash
 * list, the record deque, the task map and each Task's monitor. A transfer needs init first, whose
 * taskId the chunk and complete calls then name; an upload also needs every chunk before complete
 * moves its part file into place.
 */
public final class NetdiskServer {
    /**
     * Reserved only as a first segment: rel rejects a client path that starts with one of these
     * names, and list hides them only when listing the root itself.
     */
    private static final Set<String> RESERVED = Set.of(".trash", ".parts");
    /**
     * record drops the oldest entries once the log grows past this many.
     */
    private static final int MAX_RECORDS = 10_000;
    /**
     * 64 MiB is the largest chunkSize uploadInit accepts, which also bounds how many bytes
     * uploadChunk buffers in memory for one chunk.
     */
    private static final long MAX_UPLOAD_CHUNK = 64L << 20;
    /**
     * Supplies the 8 random bytes that newId turns into 16 hex digits for both task ids and trash
     * slot names.
     */
    private static final SecureRandom RNG = new SecureRandom();
    /** One "key": value member of a flat JSON object, then the ',' or '}' that follows it. */
    private static final Pattern MEMBER = Pattern.compile("\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"\\s*:\\s*"
            + "(\"(?:[^\"\\\\]++|\\\\.)*+\"|-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?|true|false|null)\\s*([,}])");

    /**
     * All three are absolute and normalized; abs compares each resolved client path against root,
     * and the two internal folders sit directly beneath it.
     */
    private final Path root, trashDir, partsDir;
    private final List<TrashEntry> trash = new ArrayList<>();               // oldest first
    /**
     * Newest first, so the limit in recordList keeps the most recent actions.
     */
    private final ArrayDeque<Rec> records = new ArrayDeque<>();             // newest first
    /**
     * Insertion order lets taskList reverse it to newest first; no code here removes a task, so
     * done and cancelled tasks stay listed.
     */
    private final LinkedHashMap<String, Task> tasks = new LinkedHashMap<>(); // oldest first
    /**
     * Non-null only between start and stop, which are both synchronized on this server so they
     * check and change it together.
     */
    private HttpServer server;
    private ExecutorService pool;
    /**
     * Volatile because start writes it under the server's lock while port() reads it without one;
     * it holds the bound port, so starting on port 0 reports the free port that was picked.
     */
    private volatile int port;
    /** While set, every server's download chunks from holdFrom on wait for it (a test holds a download halfway). */
    private static volatile CountDownLatch hold;
    /**
     * holdChunks writes this before the volatile hold, and downloadChunk reads hold first, so a
     * thread that sees the new latch also sees its start index.
     */
    private static volatile int holdFrom;

    /**
     * path is the client-relative path the entry came from and where restore puts it back; size is
     * treeSize at deletion, the sum of the regular files for a folder.
     */
    private record TrashEntry(String id, String path, boolean isDir, long size, long deletedMs) {
        Map<String, Object> json() {
            // deletedAt is cut to whole seconds by rfc, which is why delete also stores the exact
            // deletedMs that loadTrash sorts by.
            return obj("id", id, "path", path, "isDir", isDir, "size", size, "deletedAt", rfc(Instant.ofEpochMilli(deletedMs)));
        }
    }

    /**
     * ts is already formatted to whole seconds, and ip is the client host as getHostString
     * returned it.
     */
    private record Rec(String ts, String action, String path, long size, String ip) {
        Map<String, Object> json() { return obj("ts", ts, "action", action, "path", path, "size", size, "ip", ip); }
    }

    /** A chunked transfer; its mutable fields are guarded by the task's own monitor. */
    private static final class Task {
        /**
         * The id is drawn when the task is built, so addTask can key the map by a value the task
         * already carries; name is the last path segment.
         */
        final String id = newId(), kind, name, path;
        final long size, chunkSize;
        final int chunks;
        final FileTime srcTime;   // download: the source's mtime at init, full precision
        final BitSet done = new BitSet();
        /**
         * state starts queued; resume makes it active, cancel makes it cancelled, and a successful
         * complete makes it done. uploadComplete resets modTime to the stored file's time.
         */
        String state = "queued", modTime;
        /**
         * The sum of chunkLen over finished chunks, kept by markDone.
         */
        long doneBytes;

        Task(String kind, String path, long size, long chunkSize, FileTime srcTime) {
            this.kind = kind; this.path = path; this.name = path.substring(path.lastIndexOf('/') + 1);
            this.size = size; this.chunkSize = chunkSize; this.srcTime = srcTime;
            this.modTime = srcTime == null ? "" : rfc(srcTime.toInstant());
            // Ceiling division: size 10 with chunkSize 4 gives (10 + 3) / 4 = 3 chunks of 4, 4 and
            // 2 bytes.
            long n = Math.max(1, (size + chunkSize - 1) / chunkSize);   // an empty file is still one chunk
            // Chunk indexes are ints in the BitSet and in index(), so a count past
            // Integer.MAX_VALUE is answered with 400 when the task is built.
            if (n > Integer.MAX_VALUE) throw bad("too many chunks");
            this.chunks = (int) n;
        }

        /**
         * The last chunk is the remainder: with size 10 and chunkSize 4, index 2 gives min(4, 10 -
         * 8) = 2, and an empty file's index 0 gives 0. The product is computed as a long.
         */
        long chunkLen(int idx) { return Math.min(chunkSize, size - idx * chunkSize); }

        /**
         * Idempotent per index, so a retried chunk adds its bytes to doneBytes only once.
         */
        synchronized void markDone(int idx) {
            if (!done.get(idx)) { done.set(idx); doneBytes += chunkLen(idx); }
        }

        /**
         * Walks the clear bits below chunks: with 3 chunks and only index 1 done, it returns [0,
         * 2].
         */
        synchronized List<Integer> missing() {
            List<Integer> m = new ArrayList<>();
            for (int i = done.nextClearBit(0); i < chunks; i = done.nextClearBit(i + 1)) m.add(i);
            return m;
        }

        /**
         * Answers 409 naming the current state. downloadComplete, uploadComplete and the task
         * routes hold the monitor across this check and their state change.
         */
        synchronized void requireState(String... allowed) {
            if (!Arrays.asList(allowed).contains(state)) throw new HttpError(409, err("task is " + state));
        }

        /**
         * Synchronized so that doneChunks, listed in ascending index order, agrees with doneBytes
         * in one snapshot.
         */
        synchronized Map<String, Object> json() {
            return obj("id", id, "name", name, "path", path, "state", state, "kind", kind, "size", size,
                    "doneBytes", doneBytes, "chunkSize", chunkSize, "modTime", modTime,
                    "doneChunks", done.stream().boxed().toList());
        }
    }

    /** An HTTP error answer carrying its JSON body. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        /**
         * Transient because the body map is not declared Serializable.
         */
        final transient Map<String, Object> body;
        HttpError(int status, Map<String, Object> body) {
            // The message is the body's error text; with the stack trace turned off, building one
            // of these ordinary answers skips filling in a trace.
            super(String.valueOf(body.get("error")), null, false, false);
            this.status = status; this.body = body;
        }
    }

    /**
     * Any I/O failure here surfaces as UncheckedIOException. createDirectories also makes a
     * missing root as a parent of the two reserved folders.
     */
    public NetdiskServer(Path root) {
        this.root = root.toAbsolutePath().normalize();
        this.trashDir = this.root.resolve(".trash");
        this.partsDir = this.root.resolve(".parts");
        try {
            deleteTree(partsDir);   // upload tasks live in memory, so old part files are orphans
            Files.createDirectories(partsDir);
            Files.createDirectories(trashDir);
            // Runs after the trash folder exists, since Files.list fails on a missing folder.
            loadTrash();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Does nothing if the server is already started, so a second call's host and port are ignored.
     */
    public synchronized void start(String host, int port) throws IOException {
        if (server != null) return;
        HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 64);
        // 24 daemon worker threads serve requests concurrently, which is why the shared state
        // takes locks; being daemons, they do not keep the JVM alive.
        pool = Executors.newFixedThreadPool(24, r -> { Thread t = new Thread(r, "netdisk-http"); t.setDaemon(true); return t; });
        // One context for "/" sends every path to handle; route does all the matching and answers
        // 404 for unknown endpoints through taskRoute.
        s.createContext("/", this::handle);
        s.setExecutor(pool);
        s.start();
        server = s;
        this.port = s.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        // stop(0) closes the listener without waiting for open exchanges, and shutdownNow
        // interrupts the workers, including one waiting on a held chunk, which then answers 500.
        server.stop(0);
        pool.shutdownNow();
        server = null;
        pool = null;
    }

    /** Download chunks with an index of at least from are held back until release(). */
    public static void holdChunks(int from) { holdFrom = from; hold = new CountDownLatch(1); }
    /**
     * The latch is swapped out before it is counted down, so later chunks no longer wait and the
     * waiting ones all go on at once; with nothing held, nothing happens.
     */
    public static void release() { CountDownLatch h = hold; hold = null; if (h != null) h.countDown(); }

    public synchronized boolean isRunning() { return server != null; }
    /**
     * 0 until the first start; after stop it keeps the last bound port.
     */
    public int port() { return port; }
    public Path root() { return root; }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) {
        // Missing files become 404, a name clash 409, and anything else 500 with the exception
        // text; finally closes the exchange in every case.
        try { route(ex); }
        catch (HttpError e) { trySend(ex, e.status, e.body); }
        catch (NoSuchFileException e) { trySend(ex, 404, err("not found")); }
        catch (FileAlreadyExistsException e) { trySend(ex, 409, err("exists")); }
        catch (Exception e) { trySend(ex, 500, err(String.valueOf(e))); }
        finally { ex.close(); }
    }

    private void route(HttpExchange ex) throws Exception {
        // The raw path is matched as sent, while query keys and values are percent-decoded by
        // parseQuery.
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getRawPath();
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String ip = ex.getRemoteAddress().getHostString();
        // Dispatch on method and raw path joined by a space, e.g. "GET /api/files"; any other
        // pair, such as one with a trailing slash, falls through to taskRoute.
        Object out = switch (m + " " + p) {
            case "GET /api/health" -> obj("ok", true);
            case "GET /api/files" -> obj("entries", list(rel(q.get("path"))));
            case "POST /api/mkdir" -> mkdir(rel(q.get("path")), ip);
            case "DELETE /api/file" -> delete(rel(q.get("path")), ip);
            case "GET /api/trash" -> obj("items", trashList(limit(q, 500)));
            // The trash id comes from a required JSON body member here, but from the query string
            // for purge.
            case "POST /api/trash/restore" -> restore(str(readJson(ex), "id", true), ip);
            // Without an id in the query, purge empties the whole trash.
            case "DELETE /api/trash" -> obj("purged", purge(q.get("id"), ip));
            case "GET /api/records" -> obj("records", recordList(q));
            case "DELETE /api/records" -> obj("cleared", clearRecords());
            case "GET /api/tasks" -> obj("tasks", taskList(q.getOrDefault("kind", "")));
            case "POST /api/download/init" -> downloadInit(readJson(ex));
            case "GET /api/download/chunk" -> downloadChunk(ex, q);
            case "POST /api/download/complete" -> downloadComplete(q.get("taskId"), ip);
            case "POST /api/upload/init" -> uploadInit(readJson(ex));
            case "POST /api/upload/chunk" -> uploadChunk(ex, q);
            case "POST /api/upload/complete" -> uploadComplete(q.get("taskId"), readJson(ex), ip);
            default -> taskRoute(m, p);
        };
        if (out != null) send(ex, 200, out);   // null: the handler already streamed its answer
    }

    /** POST /api/tasks/{id}/resume and DELETE /api/tasks/{id}. */
    private Object taskRoute(String m, String p) throws IOException {
        // Splits what follows "/api/tasks/" (11 characters) with limit -1, keeping trailing empty
        // segments: "/api/tasks/ab/resume" gives [ab, resume], while "/api/tasks/ab/" gives [ab,
        // ""] and matches neither form.
        String[] seg = p.startsWith("/api/tasks/") ? p.substring(11).split("/", -1) : new String[0];
        if (m.equals("POST") && seg.length == 2 && seg[1].equals("resume")) {
            Task t = task(pct(seg[0]), null);
            // Resume takes any unfinished, uncancelled task to active; a done or cancelled task
            // answers 409.
            synchronized (t) { t.requireState("queued", "active", "paused"); t.state = "active"; }
            return obj("ok", true);
        }
        if (m.equals("DELETE") && seg.length == 1) {
            Task t = task(pct(seg[0]), null);
            synchronized (t) {
                // Only a done task refuses cancel, so cancelling twice succeeds.
                if (t.state.equals("done")) throw new HttpError(409, err("task is done"));
                t.state = "cancelled";
                // Removing the part file under the monitor makes a later uploadChunk, which opens
                // it without CREATE, fail with NoSuchFileException and answer 409.
                if (t.kind.equals("upload")) Files.deleteIfExists(partFile(t));
            }
            return obj("ok", true);
        }
        throw new HttpError(404, err("no such endpoint: " + m + " " + p));
    }

    // ------------------------------------------------------------------ files and trash

    private List<Map<String, Object>> list(String rel) throws IOException {
        Path dir = abs(rel);
        // A missing folder answers 404, and a path naming a file answers 400.
        if (!Files.exists(dir)) throw new HttpError(404, err("no such folder"));
        if (!Files.isDirectory(dir)) throw bad("not a folder");
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            for (Path c : (Iterable<Path>) s::iterator) {
                String name = c.getFileName().toString();
                // Only the root's own reserved folders are hidden; rel allows those names further
                // down, so such folders below the root are listed.
                if (rel.isEmpty() && RESERVED.contains(name)) continue;
                BasicFileAttributes a;
                // An entry that vanishes or cannot be read between the listing and the stat is
                // skipped, so the listing does not fail.
                try { a = Files.readAttributes(c, BasicFileAttributes.class); } catch (IOException e) { continue; }
                rows.add(obj("name", name, "path", join(rel, name), "isDir", a.isDirectory(),
                        "size", a.isDirectory() ? 0L : a.size(), "modTime", rfc(a.lastModifiedTime().toInstant())));
            }
        }
        // Folders come first: the negation turns isDir into false, and false sorts before true.
        Comparator<Map<String, Object>> folder = Comparator.comparing(r -> !(Boolean) r.get("isDir"));
        // Names are compared case-insensitively, with a case-sensitive tie-break so that "a" and
        // "A" keep a fixed order.
        rows.sort(folder.thenComparing(r -> (String) r.get("name"), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(r -> (String) r.get("name")));
        return rows;
    }

    private Map<String, Object> mkdir(String rel, String ip) throws IOException {
        if (rel.isEmpty()) throw bad("empty path");
        // Missing parents are made and an existing folder is accepted; a file in the way throws
        // FileAlreadyExistsException, which handle turns into 409.
        Files.createDirectories(abs(rel));
        record("mkdir", rel, 0, ip);
        return obj("ok", true);
    }

    private Map<String, Object> delete(String rel, String ip) throws IOException {
        if (rel.isEmpty()) throw bad("cannot delete the root");
        Path src = abs(rel);
        // NOFOLLOW_LINKS lets a symbolic link itself be trashed even when its target is missing.
        if (!Files.exists(src, NOFOLLOW_LINKS)) throw new HttpError(404, err("not found"));
        TrashEntry e = new TrashEntry(newId(), rel, Files.isDirectory(src, NOFOLLOW_LINKS), treeSize(src), System.currentTimeMillis());
        Path slot = trashDir.resolve(e.id());
        // The slot, move and meta file are completed before trash.add under the same lock, so
        // restore, purge and listing only see an entry whose item and meta.json are in place.
        synchronized (trash) {
            Files.createDirectories(slot);
            try {
                Files.move(src, slot.resolve("item"));
            } catch (IOException x) {
                // A failed move removes the empty slot again before the error goes up.
                deleteTree(slot);
                throw x;
            }
            Map<String, Object> meta = e.json();
            // e.json() builds a fresh LinkedHashMap, so adding the exact deletedMs to it for
            // meta.json is allowed.
            meta.put("deletedMs", e.deletedMs());
            Files.writeString(slot.resolve("meta.json"), json(meta));
            trash.add(e);
        }
        record("delete", rel, e.size(), ip);
        return obj("ok", true);
    }

    private List<Object> trashList(int limit) {
        List<Object> out = new ArrayList<>();
        synchronized (trash) {
            // Walks from the end because the list is oldest first, so the newest deletions come
            // first and limit keeps the most recent.
            for (int i = trash.size() - 1; i >= 0 && out.size() < limit; i--) out.add(trash.get(i).json());
        }
        return out;
    }

    private Map<String, Object> restore(String id, String ip) throws IOException {
        TrashEntry e;
        synchronized (trash) {
            e = findTrash(id);
            Path target = abs(e.path());
            // Whatever now sits at the original path is never overwritten; this answers 409
            // instead.
            if (Files.exists(target, NOFOLLOW_LINKS)) throw new HttpError(409, err("original path is taken"));
            // Recreates missing parent folders, since the folder the entry came from may no longer
            // exist.
            Files.createDirectories(target.getParent());
            Files.move(trashDir.resolve(e.id()).resolve("item"), target);
            // Once item is moved out, only meta.json is left, and it goes together with the slot.
            deleteTree(trashDir.resolve(e.id()));
            trash.remove(e);
        }
        record("restore", e.path(), e.size(), ip);
        return obj("ok", true);
    }

    /** Purges one item (id given) or the whole trash; returns how many went. */
    private int purge(String id, String ip) throws IOException {
        List<TrashEntry> gone;
        synchronized (trash) {
            // The whole trash is copied first, because removing entries from a list while
            // iterating it directly would throw; an unknown id answers 404 before anything is
            // deleted.
            gone = id == null ? new ArrayList<>(trash) : List.of(findTrash(id));
            for (TrashEntry e : gone) {
                deleteTree(trashDir.resolve(e.id()));
                trash.remove(e);
            }
        }
        // One record per purged entry, written after the trash lock is released.
        for (TrashEntry e : gone) record("purge", e.path(), e.size(), ip);
        return gone.size();
    }

    /**
     * Linear search; restore and purge call it while holding the trash lock.
     */
    private TrashEntry findTrash(String id) {
        for (TrashEntry e : trash) if (e.id().equals(id)) return e;
        throw new HttpError(404, err("no such trash item"));
    }

    private void loadTrash() throws IOException {
        try (Stream<Path> s = Files.list(trashDir)) {
            for (Path slot : (Iterable<Path>) s::iterator) {
                try {
                    // A slot whose item is gone is skipped.
                    if (!Files.exists(slot.resolve("item"), NOFOLLOW_LINKS)) continue;
                    Map<String, Object> m = parseFlat(Files.readString(slot.resolve("meta.json")));
                    // The slot's folder name is the entry id. The stored path goes through rel
                    // again, so a meta.json naming a path above the root or inside a reserved
                    // folder throws and its slot is skipped; a missing deletedMs reads as 0 and
                    // sorts first.
                    trash.add(new TrashEntry(slot.getFileName().toString(), rel(str(m, "path", true)),
                            Boolean.TRUE.equals(m.get("isDir")), num(m, "size", 0), num(m, "deletedMs", 0)));
                } catch (IOException | RuntimeException ignored) {
                    // an unreadable slot is left on disk and simply not offered
                }
            }
        }
        // Files.list gives no particular order, so sorting by deletedMs restores the oldest-first
        // order.
        trash.sort(Comparator.comparingLong(TrashEntry::deletedMs));
    }

    // ------------------------------------------------------------------ records and tasks

    private void record(String action, String path, long size, String ip) {
        synchronized (records) {
            // Newest at the front; past MAX_RECORDS the oldest fall off the back.
            records.addFirst(new Rec(rfc(Instant.now()), action, path, size, ip));
            while (records.size() > MAX_RECORDS) records.removeLast();
        }
    }

    private List<Object> recordList(Map<String, String> q) {
        int limit = limit(q, 200);
        // action and ip must match exactly when given; path is a substring test, which an empty
        // path passes for every record.
        String action = q.getOrDefault("action", ""), ip = q.getOrDefault("ip", ""), path = q.getOrDefault("path", "");
        // The stream runs under the lock because ArrayDeque is not thread-safe and record may add
        // to it at the same time.
        synchronized (records) {
            return records.stream()
                    .filter(r -> (action.isEmpty() || r.action().equals(action)) && (ip.isEmpty() || r.ip().equals(ip))
                            && r.path().contains(path))
                    .limit(limit).map(Rec::json).collect(Collectors.toList());
        }
    }

    private int clearRecords() {
        synchronized (records) {
            int n = records.size();
            records.clear();
            return n;
        }
    }

    private List<Object> taskList(String kind) {
        List<Task> all;
        // Copied under the lock and reversed outside it to give newest first; an empty kind keeps
        // every task.
        synchronized (tasks) { all = new ArrayList<>(tasks.values()); }
        Collections.reverse(all);
        return all.stream().filter(t -> kind.isEmpty() || t.kind.equals(kind)).map(Task::json).collect(Collectors.toList());
    }

    private Task task(String id, String kind) {
        Task t;
        synchronized (tasks) { t = id == null ? null : tasks.get(id); }
        // Answers 404 for a null id (taskId absent from the query), an unknown id, or a task of
        // the other kind, so a download id cannot drive the upload endpoints.
        if (t == null || (kind != null && !t.kind.equals(kind))) throw new HttpError(404, err("no such task"));
        return t;
    }

    private Task addTask(Task t) {
        synchronized (tasks) { tasks.put(t.id, t); }
        return t;
    }

    // ------------------------------------------------------------------ chunked download

    private Map<String, Object> downloadInit(Map<String, Object> body) throws IOException {
        String rel = rel(str(body, "path", true));
        long cs = num(body, "chunkSize", -1);
        if (cs <= 0) throw bad("chunkSize must be positive");
        Path src = abs(rel);
        if (!Files.exists(src)) throw new HttpError(404, err("not found"));
        if (!Files.isRegularFile(src)) throw bad("not a file");
        BasicFileAttributes a = Files.readAttributes(src, BasicFileAttributes.class);
        // The size and full-precision mtime seen now are what checkSource compares against on
        // every later chunk and on complete.
        Task t = addTask(new Task("download", rel, a.size(), cs, a.lastModifiedTime()));
        // The size is returned so the client can work out the chunk count from its chunkSize.
        return obj("taskId", t.id, "size", t.size);
    }

    /** Answers 410 {"state":"gone"} when the source vanished or its size or mtime changed since init. */
    private Path checkSource(Task t) {
        Path src = abs(t.path);
        try {
            BasicFileAttributes a = Files.readAttributes(src, BasicFileAttributes.class);
            // Full-precision FileTime equality notices a same-size rewrite within one second,
            // which the whole-second modTime would hide.
            if (a.isRegularFile() && a.size() == t.size && a.lastModifiedTime().equals(t.srcTime)) return src;
        } catch (IOException ignored) {
            // missing or unreadable counts as gone
        }
        throw new HttpError(410, obj("state", "gone", "error", "source gone"));
    }

    private Object downloadChunk(HttpExchange ex, Map<String, String> q) throws IOException, InterruptedException {
        Task t = task(q.get("taskId"), "download");
        // The index is checked against the chunk count before any waiting.
        int idx = index(q, t);
        // The latch is read once, so the null check and await use the same object even if release
        // nulls the field in between.
        CountDownLatch h = hold;
        if (h != null && idx >= holdFrom) h.await();
        // Checked after the hold, so a task cancelled while waiting answers 409. Done tasks still
        // serve chunks, so a chunk can be read again after complete.
        t.requireState("queued", "active", "paused", "done");
        Path src = checkSource(t);
        // Example: chunkSize 4 and index 2 give an offset of 8, with a length of 2 for a 10-byte
        // file.
        long off = idx * t.chunkSize, len = t.chunkLen(idx);
        try (FileChannel ch = FileChannel.open(src, READ)) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // An empty chunk sends -1, which HttpExchange takes as no body at all; otherwise the
            // exact Content-Length is sent.
            ex.sendResponseHeaders(200, len == 0 ? -1 : len);
            try (OutputStream os = ex.getResponseBody(); WritableByteChannel out = Channels.newChannel(os)) {
                for (long pos = off, n; pos < off + len; pos += n) {
                    // transferTo may send fewer bytes than asked, so it loops. A result of 0 or
                    // less means the file ended early, and since headers are already out, trySend
                    // then only closes.
                    if ((n = ch.transferTo(pos, off + len - pos, out)) <= 0) throw new IOException("source shrank while streaming");
                }
            }
        }
        t.markDone(idx);   // only once the whole body went out
        return null;
    }

    private Map<String, Object> downloadComplete(String id, String ip) {
        Task t = task(id, "download");
        synchronized (t) {
            // A repeated complete on a done task succeeds without writing a second record.
            if (t.state.equals("done")) return obj("ok", true);
            t.requireState("queued", "active", "paused");
            // The source must still match its state at init, else 410.
            checkSource(t);
            List<Integer> missing = t.missing();
            // 409 lists the missing indexes so the client can fetch just those.
            if (!missing.isEmpty()) throw new HttpError(409, obj("error", "missing chunks", "missing", missing));
            t.state = "done";
        }
        record("download", t.path, t.size, ip);
        return obj("ok", true);
    }

    // ------------------------------------------------------------------ chunked upload

    private Map<String, Object> uploadInit(Map<String, Object> body) throws IOException {
        String name = str(body, "name", true);
        // The name must be one path segment: no separator of either kind, no NUL, and not "." or
        // "..".
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")
                || name.indexOf('\0') >= 0) throw bad("invalid name");
        // rel runs on dir alone and again on the joined path, so the reserved check also catches a
        // name like ".trash" uploaded into the root.
        String rel = rel(join(rel(str(body, "dir", false)), name));
        long size = num(body, "size", -1), cs = num(body, "chunkSize", -1);
        // Size 0 is allowed and becomes a single empty chunk.
        if (size < 0) throw bad("size must be >= 0");
        if (cs <= 0 || cs > MAX_UPLOAD_CHUNK) throw bad("chunkSize must be in 1.." + MAX_UPLOAD_CHUNK);
        Task t = addTask(new Task("upload", rel, size, cs, null));
        // Creates the empty part file now, because uploadChunk opens it without CREATE. Chunks may
        // then arrive in any order and land at their offsets.
        FileChannel.open(partFile(t), CREATE, WRITE).close();
        return obj("taskId", t.id);
    }

    private Map<String, Object> uploadChunk(HttpExchange ex, Map<String, String> q) throws IOException {
        Task t = task(q.get("taskId"), "upload");
        int idx = index(q, t);
        // Chunks for a done or cancelled task answer 409.
        t.requireState("queued", "active", "paused");
        long want = t.chunkLen(idx);
        // Reading up to want + 1 bytes makes an oversize body show: with want 4, a 6-byte body
        // reads as 5 and fails the length test, as does a short body.
        byte[] data = readBody(ex, want);
        if (data.length != want) throw bad("chunk " + idx + " must be " + want + " bytes, got " + data.length);
        try (FileChannel ch = FileChannel.open(partFile(t), WRITE)) {
            ByteBuffer b = ByteBuffer.wrap(data);
            // A positional write may write only part of the buffer, so it loops until the whole
            // chunk is at its offset.
            for (long pos = idx * t.chunkSize; b.hasRemaining(); ) pos += ch.write(b, pos);
        } catch (NoSuchFileException e) {
            throw new HttpError(409, err("task is cancelled"));   // cancel removed the part file meanwhile
        }
        t.markDone(idx);
        return obj("ok", true);
    }

    private Map<String, Object> uploadComplete(String id, Map<String, Object> body, String ip) throws Exception {
        Task t = task(id, "upload");
        String sha = str(body, "sha256", true);
        // Only a JSON true enables overwrite; a missing or any other value means no.
        boolean overwrite = Boolean.TRUE.equals(body.get("overwrite"));
        // The check, hash and move all run under the task monitor, so a concurrent cancel or
        // second complete waits and then sees the final state.
        synchronized (t) {
            if (t.state.equals("done")) return obj("ok", true);
            t.requireState("queued", "active", "paused");
            List<Integer> missing = t.missing();
            if (!missing.isEmpty()) throw new HttpError(409, obj("error", "missing chunks", "missing", missing));
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Cuts the part file to the declared size before hashing, so the digest covers exactly
            // size bytes.
            try (FileChannel ch = FileChannel.open(partFile(t), WRITE)) { ch.truncate(t.size); }
            try (InputStream in = new DigestInputStream(Files.newInputStream(partFile(t)), md)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            // The hex comparison ignores case. A mismatch answers 422 and leaves the task state
            // and part file as they were.
            if (!HexFormat.of().formatHex(md.digest()).equalsIgnoreCase(sha)) throw new HttpError(422, err("sha256 mismatch"));
            Path target = abs(t.path);
            // An existing file is replaced only when overwrite is true; an existing folder is
            // never replaced.
            if (Files.exists(target, NOFOLLOW_LINKS) && (!overwrite || Files.isDirectory(target, NOFOLLOW_LINKS))) {
                throw new HttpError(409, err("exists"));
            }
            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING is needed for the overwrite case that passed the check above.
            Files.move(partFile(t), target, StandardCopyOption.REPLACE_EXISTING);
            t.state = "done";
            // The stored file's mtime, in whole seconds, replaces the empty modTime that upload
            // tasks start with.
            t.modTime = rfc(Files.getLastModifiedTime(target).toInstant());
        }
        record("upload", t.path, t.size, ip);
        return obj("ok", true);
    }

    /**
     * Part files are named by task id, so two uploads of the same target path never share one.
     */
    private Path partFile(Task t) { return partsDir.resolve(t.id + ".part"); }

    // ------------------------------------------------------------------ paths and small helpers

    /** Normalizes a client path to "a/b/c" ("" = root); 400 if it climbs above the root or is reserved. */
    private static String rel(String raw) {
        // Example: "a\b/./c/../d" becomes "a/b/d", "../x" and ".trash/y" answer 400, and "/" gives
        // "".
        if (raw == null) return "";
        if (raw.indexOf('\0') >= 0) throw bad("invalid path");
        ArrayDeque<String> parts = new ArrayDeque<>();
        for (String s : raw.replace('\\', '/').split("/")) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (!s.equals("..")) parts.addLast(s);
            else if (parts.isEmpty()) throw bad("path escapes the root");
            else parts.removeLast();
        }
        if (!parts.isEmpty() && RESERVED.contains(parts.getFirst())) throw bad("reserved path");
        return String.join("/", parts);
    }

    private Path abs(String rel) {
        Path p = root.resolve(rel).normalize();
        // Path.startsWith compares whole name elements, so a sibling folder whose name merely
        // starts with the root's name does not pass.
        if (!p.startsWith(root)) throw bad("path escapes the root");
        return p;
    }

    private static String join(String dir, String name) { return dir.isEmpty() ? name : dir + "/" + name; }
    private static int index(Map<String, String> q, Task t) {
        long i;
        // Parsing as long makes a huge value a range error rather than a parse error; a missing
        // index parses "" and answers "bad index".
        try { i = Long.parseLong(q.getOrDefault("index", "")); } catch (NumberFormatException e) { throw bad("bad index"); }
        // With 3 chunks the message reads "index out of range 0..2".
        if (i < 0 || i >= t.chunks) throw bad("index out of range 0.." + (t.chunks - 1));
        return (int) i;
    }

    /** The "limit" query value; absent means dflt, zero or negative means no limit. */
    private static int limit(Map<String, String> q, int dflt) {
        String s = q.getOrDefault("limit", "");
        try {
            int n = s.isEmpty() ? dflt : Integer.parseInt(s);
            // Example: limit=0 or limit=-5 both give Integer.MAX_VALUE.
            return n <= 0 ? Integer.MAX_VALUE : n;
        } catch (NumberFormatException e) {
            throw bad("bad limit");
        }
    }

    private static long treeSize(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            // The walk does not follow links, and regular files are tested without following them
            // either; a plain file walks to itself alone.
            return s.filter(c -> Files.isRegularFile(c, NOFOLLOW_LINKS)).mapToLong(c -> c.toFile().length()).sum();
        }
    }

    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p, NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order lists children before their folder, so each folder is already
            // empty when it is deleted.
            for (Path c : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(c);
        }
    }

    /**
     * Instant.toString gives ISO-8601 in UTC ending in Z; with whole seconds it prints no
     * fractional part.
     */
    private static String rfc(Instant t) { return t.truncatedTo(ChronoUnit.SECONDS).toString(); }
    private static String newId() {
        byte[] b = new byte[8];
        RNG.nextBytes(b);
        // 8 bytes give 16 lowercase hex digits.
        return HexFormat.of().formatHex(b);
    }

    private static HttpError bad(String msg) { return new HttpError(400, err(msg)); }
    private static Map<String, Object> err(String msg) { return obj("error", msg); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys and values alternate; the LinkedHashMap keeps the given order, so JSON members come
        // out in that order.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A string member of a request body; an absent optional one reads as "". */
    private static String str(Map<String, Object> m, String key, boolean required) {
        if (m.get(key) instanceof String s) return s;
        // A JSON null reads like an absent key, so it is "" when optional and a 400 when required.
        if (m.get(key) == null && !required) return "";
        throw bad("\"" + key + "\" must be a string");
    }

    /** An integer member of a request body, or dflt when absent. */
    private static long num(Map<String, Object> m, String key, long dflt) {
        if (m.get(key) == null) return dflt;
        // parseFlat makes only digit-only numbers a Long, so 4.0 or 1e3 arrive as Double and
        // answer 400 here.
        if (m.get(key) instanceof Long l) return l;
        throw bad("\"" + key + "\" must be an integer");
    }

    // ------------------------------------------------------------------ HTTP I/O

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = json(body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The length is known up front, so the response carries a fixed Content-Length.
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static void trySend(HttpExchange ex, int status, Object body) {
        if (ex.getResponseCode() != -1) return;   // headers already out (a chunk stream broke): just close
        try { send(ex, status, body); } catch (IOException ignored) { /* the client went away */ }
    }

    /** Reads the request body, but at most max + 1 bytes, so that an oversize body shows. */
    private static byte[] readBody(HttpExchange ex, long max) throws IOException {
        // Also capped at Integer.MAX_VALUE - 8 because the result is one array; with max 4, at
        // most 5 bytes are read.
        try (InputStream in = ex.getRequestBody()) { return in.readNBytes((int) Math.min(max + 1, Integer.MAX_VALUE - 8)); }
    }

    private static Map<String, Object> readJson(HttpExchange ex) throws IOException {
        byte[] b = readBody(ex, 1 << 20);
        // Reading 1 MiB + 1 bytes tells an oversize body apart from one of exactly 1 MiB.
        if (b.length > 1 << 20) throw bad("body too large");
        return parseFlat(new String(b, UTF_8));
    }

    /** Parses "a=b&c=d" with percent-decoding of UTF-8 bytes; '+' stays a literal plus. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            // Empty pieces from "&&" are skipped, a key without "=" maps to "", and a repeated key
            // keeps its first value.
            if (!kv.isEmpty()) q.putIfAbsent(pct(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : pct(kv.substring(eq + 1)));
        }
        return q;
    }

    /** Percent-decodes UTF-8; the client never uses '+' for space, so a '+' is kept as a plus. */
    private static String pct(String s) {
        try {
            // "+" is first encoded as %2B, so URLDecoder, which would turn it into a space, yields
            // a plus; a malformed escape like "%zz" throws and answers 400.
            return URLDecoder.decode(s.replace("+", "%2B"), UTF_8);
        } catch (IllegalArgumentException e) {
            throw bad("bad percent-encoding");
        }
    }

    // ------------------------------------------------------------------ tiny JSON

    /** Writes maps, iterables, strings, numbers, booleans and null. */
    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            // null, numbers and booleans print as their toString: null, 42, true.
            sb.append(v);
        } else if (v instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                writeJson(sb.append(sep), String.valueOf(e.getKey()));
                writeJson(sb.append(':'), e.getValue());
                sep = ",";
            }
            // sep is appended only inside the loop, so an empty map never wrote its "{" and prints
            // "{}" here.
            sb.append(m.isEmpty() ? "{}" : "}");
        } else if (v instanceof Iterable<?> it) {
            String sep = "[";
            for (Object o : it) { writeJson(sb.append(sep), o); sep = ","; }
            // Same scheme as maps: sep is still "[" only when nothing was written.
            sb.append(sep.equals("[") ? "[]" : "]");
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                // Only the quote, the backslash and control characters below 0x20 are escaped, the
                // latter as four-hex-digit escapes; other characters stay raw and are encoded as
                // UTF-8 by send.
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** Parses one flat JSON object whose values are strings, numbers, booleans or null; else 400. */
    static Map<String, Object> parseFlat(String s) {
        String t = s.strip();
        // Braces are required at both ends after stripping whitespace; "{}" or "{ }" give an empty
        // map below.
        if (t.length() < 2 || t.charAt(0) != '{' || t.charAt(t.length() - 1) != '}') throw bad("bad json: flat object expected");
        Map<String, Object> m = new LinkedHashMap<>();
        if (t.substring(1, t.length() - 1).isBlank()) return m;
        // Matching starts just after "{" with lookingAt, so each member must begin exactly where
        // the previous one ended.
        Matcher mm = MEMBER.matcher(t).region(1, t.length());
        while (true) {
            if (!mm.lookingAt()) throw bad("bad json near offset " + mm.regionStart());
            String v = mm.group(2);
            try {
                // Strings are unescaped, digit-only numbers become Long and others Double; a
                // duplicate key keeps its last value.
                m.put(unescape(mm.group(1)), v.startsWith("\"") ? unescape(v.substring(1, v.length() - 1))
                        : v.equals("null") ? null : v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v)
                        : v.matches("-?\\d+") ? (Object) Long.parseLong(v) : (Object) Double.parseDouble(v));
            } catch (NumberFormatException e) {
                // Long.parseLong fails on integers outside the long range, such as
                // 9223372036854775808, which answers 400.
                throw bad("bad json number " + v);
            }
            if (mm.group(3).equals("}")) {
                // An earlier "}" followed by more text, such as a second object, answers 400.
                if (mm.end() != t.length()) throw bad("bad json: trailing data");
                return m;
            }
            // After a "," the next member must follow, so a trailing comma before "}" fails
            // lookingAt and answers 400.
            mm.region(mm.end(), t.length());
        }
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(++i);   // the pattern guarantees a character after each backslash
            int k = "nrtbf".indexOf(e);
            // Maps n, r, t, b and f to the control character at the same position in the second
            // string.
            if (k >= 0) sb.append("\n\r\t\b\f".charAt(k));
            else if (e != 'u') sb.append(e);   // \" \\ \/
            else if (i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                // Each four-digit escape adds one UTF-16 unit, so a surrogate pair written as two
                // escapes joins up again; fewer than four hex digits answer 400.
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else throw bad("bad json escape");
        }
        return sb.toString();
    }
}
