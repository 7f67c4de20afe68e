package com.telnebex.mobile.vpn;

import com.telnebex.mobile.vpn.IMivaNorCallback;

// The bound VPN service's calls, as MivaNorService's binder implements them.
interface IMivaNorService {
    void join(String identifier);
    void joinNetwork(String uuid);
    void leave();
    void setName(String name);
    void setServerAddress(String address);
    void removeRecent(String identifier);
    void setNetdiskShare(boolean open);
    void setLogDebug(boolean on);
    String netdiskStatus();
    void startNetdisk();
    void stopNetdisk();
    String state();
    void migrateAll();
    int pingPeer(String pid, int timeoutSec);
    void registerCallback(IMivaNorCallback callback);
    void unregisterCallback(IMivaNorCallback callback);
}
