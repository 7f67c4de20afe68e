package com.telnebex.mobile.vpn;

// Events from the VPN service to the UI, as the engine's JSON strings.
oneway interface IMivaNorCallback {
    void onEvent(String json);
}
