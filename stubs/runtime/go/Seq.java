/*
 * Stand-in for gomobile's Java runtime class go.Seq, which the generated bindings in mivanor/ call.
 * The real one loads the Go shared library and counts references across the language boundary;
 * here there is no Go side, so it only keeps the Java proxies that the bindings track, by number.
 * The natives of the bindings are supplied by the engine stand-in (stubs/host/stubs/engine).
 */
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    /** Implemented by every Java handle to a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Proxy> tracked = new ConcurrentHashMap<>();

    private Seq() {}

    /** Called by the bindings' static blocks so that this class is loaded first. */
    public static void touch() {}

    public static void incGoRef(int refnum, Proxy p) {
        tracked.put(refnum, p);
    }

    public static void trackGoRef(int refnum, Proxy p) {
        tracked.put(refnum, p);
    }
}
