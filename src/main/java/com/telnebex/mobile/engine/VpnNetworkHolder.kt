/*
 * Tracks the current VPN network through a connectivity callback and opens HTTP connections on it.
 * start must run first for any VPN binding to happen.
 */
package com.telnebex.mobile.engine

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

object VpnNetworkHolder {
    /**
     * Written from callback threads and read by openConnection, hence volatile.
     */
    @Volatile private var vpnNetwork: Network? = null
    private var registered = false

    fun start(context: Context) {
        if (registered) return
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Stays false if registration throws, so a later start can retry.
        registered = runCatching {
            cm.registerNetworkCallback(req, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { vpnNetwork = network }
                // Clears only when the lost network is the tracked one, so losing an older VPN
                // keeps a newer one.
                override fun onLost(network: Network) { if (vpnNetwork == network) vpnNetwork = null }
            }); true
        }.getOrDefault(false)
    }

    /**
     * Uses an exact host string match; matching hosts are opened on the default network.
     */
    private fun isLoopback(url: URL): Boolean = when (url.host) { "127.0.0.1", "localhost", "::1", "[::1]" -> true; else -> false }

    // Non-loopback URLs are opened on the VPN network when one is available, otherwise on the default network.
    fun openConnection(url: URL): HttpURLConnection {
        val net = vpnNetwork
        if (net != null && !isLoopback(url)) {
            // A binding failure is logged, and the connection is opened on the default network
            // instead.
            return runCatching { net.openConnection(url) as HttpURLConnection }
                .onFailure { e -> Log.w("VpnNetworkHolder", "bind VPN network failed, fallback to default net: ${e.message}") }
                .getOrDefault(url.openConnection() as HttpURLConnection)
        }
        return url.openConnection() as HttpURLConnection
    }
}
