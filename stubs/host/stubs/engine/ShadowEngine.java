/*
 * Robolectric shadow standing in for the natives of mivanor.Engine, the gomobile handle to the Go
 * engine. Each handle's shadow holds one EngineStandIn and delegates to it the calls the app makes.
 */
package stubs.engine;

import mivanor.Engine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Engine.class, isInAndroidSdk = false)
public class ShadowEngine {
    private EngineStandIn standIn;

    void setStandIn(EngineStandIn standIn) { this.standIn = standIn; }

    /** The stand-in behind this handle. */
    public EngineStandIn standIn() {
        if (standIn == null) throw new IllegalStateException("Engine not made by Mivanor.newEngine");
        return standIn;
    }

    @Implementation protected void attachTun(long fd) throws Exception { standIn().attachTun(fd); }
    @Implementation protected void joinByIdentifier(String id) throws Exception { standIn().joinByIdentifier(id); }
    @Implementation protected void joinNetwork(String net) throws Exception { standIn().joinNetwork(net); }
    @Implementation protected void leave() throws Exception { standIn().leave(); }
    @Implementation protected void migrateAll() throws Exception { standIn().migrateAll(); }
    @Implementation protected String netdiskStatus() { return standIn().netdiskStatus(); }
    @Implementation protected long pingPeer(String virtualIP, long timeoutMS) throws Exception {
        return standIn().pingPeer(virtualIP, timeoutMS);
    }
    @Implementation protected void reemitJoined() throws Exception { standIn().reemitJoined(); }
    @Implementation protected String rejoinTarget() { return standIn().rejoinTarget(); }
    @Implementation protected void removeRecent(String netID) { standIn().removeRecent(netID); }
    @Implementation protected void setLogDebug(boolean on) { standIn().setLogDebug(on); }
    @Implementation protected void setName(String name) throws Exception { standIn().setName(name); }
    @Implementation protected void setNetdiskShare(boolean on) { standIn().setNetdiskShare(on); }
    @Implementation protected void setServerAddress(String addr) throws Exception { standIn().setServerAddress(addr); }
    @Implementation protected void startNetdisk(long fd) throws Exception { standIn().startNetdisk(fd); }
    @Implementation protected String state() { return standIn().state(); }
    @Implementation protected void stopNetdisk() { standIn().stopNetdisk(); }
}
