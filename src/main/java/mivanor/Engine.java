/*
 * Java handle to an object that lives in the Go runtime and is reached through the go.Seq
 * reference-number bridge. Each instance holds only an integer refnum. The constructors register
 * that number with Seq.trackGoRef so the Go object stays alive while this Java object is
 * reachable. incRefnum adds a reference whenever the handle is passed back to Go. All real
 * behaviour is in native methods acting on the Go object behind refnum.
 */
package mivanor;

import go.Seq;

import java.util.Arrays;

public final class Engine implements Seq.Proxy {
    static {
        Mivanor.touch();
    }

    /**
     * Identifies the Go-side object for the life of this handle and is the only state this class
     * keeps.
     */
    private final int refnum;

    /**
     * Bumps the Go reference count for this object and returns the same number, so Go can find the
     * object when the handle crosses the bridge.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Tracking must come after creation, because trackGoRef needs the number that __NewEngine
     * returns.
     */
    public Engine(String name, String key, String address, String token, EventSink sink) {
        this.refnum = __NewEngine(name, key, address, token, sink);
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps a Go object that already exists, adopting its number instead of creating a new one.
     */
    Engine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        Engine that = (Engine)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        return b.append("}").toString();
    }

    /**
     * Static because no refnum exists yet; it creates the Go object and returns the number the
     * constructor stores.
     */
    private static native int __NewEngine(String name, String key, String address, String token, EventSink sink);
    public native void attachTun(long fd) throws Exception;
    public native void deleteTask(String id, String localPath) throws Exception;
    public native String discoverMDNSServices(String filter, long timeout) throws Exception;
    public native String fileServerTasks() throws Exception;
    public native void joinByIdentifier(String id) throws Exception;
    public native void joinNetwork(String net) throws Exception;
    public native void leave() throws Exception;
    public native String localID();
    public native String localTasks(String status) throws Exception;
    public native long localTasksCount();
    public native String members();
    public native void migrateAll() throws Exception;
    public native boolean netdiskAllow(String deviceID);
    public native boolean netdiskShare();
    public native String netdiskStatus();
    public native void newFileClient(String token) throws Exception;
    public native void pauseLocalTask(String remoteTaskID);
    public native String peerState(String peerID) throws Exception;
    public native long pingPeer(String virtualIP, long timeoutMS) throws Exception;
    public native String recentNetworks();
    public native void reemitJoined() throws Exception;
    public native String rejoinTarget();
    public native void removeRecent(String netID);
    public native void resumeLocalTask(String remoteTaskID, String localPath) throws Exception;
    public native String routesSnapshot();
    public native void setLogDebug(boolean on);
    public native void setName(String name) throws Exception;
    public native void setNetdiskAllow(String deviceID, boolean allow) throws Exception;
    public native void setNetdiskShare(boolean on);
    public native void setServerAddress(String addr) throws Exception;
    public native void startFileServer(String token, long baseDirHandleID, String addr, String killSwitch) throws Exception;
    public native void startNetdisk(long fd) throws Exception;
    public native String state();
    public native void stop();
    public native void stopNetdisk();
    public native void uploadFile(String localPath, String remotePath) throws Exception;
}
