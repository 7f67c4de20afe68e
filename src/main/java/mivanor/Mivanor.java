/*
 * Entry point to the Go package. Its static initializer prepares Seq and the native side once. It
 * offers an Engine factory and a proxy that lets Java call a Go-held EventSink.
 */
package mivanor;

import go.Seq;

public abstract class Mivanor {
    static {
        Seq.touch();
        _init();
    }
    
    private Mivanor() {} // uninstantiable

    /**
     * Empty, so calling it only triggers the static block above.
     */
    public static void touch() {}

    private static native void _init();

    // Default gRPC server address.
    public static final String DefaultGrpcAddress = "grpc.service.example:443";

    public static native Engine newEngine(String dataDir, String version, String instID, EventSink sink) throws Exception;

    /**
     * Adapts a Go-implemented EventSink, so that onEvent calls reach the Go object by refnum.
     */
    private static final class proxyEventSink implements Seq.Proxy, EventSink {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyEventSink(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        @Override public native void onEvent(String name);
    }
}
