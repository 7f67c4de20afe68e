/*
 * Each test binds to the service's AIDL interface in ready() and records every JSON event
 * delivered to the callback in events. It drives the service with binder calls, with events
 * injected into engine(), and with faked onAvailable network callbacks. It reads the results from
 * the foreground notification title, the engine's attached fd, its migrate count and its rejoin
 * target. Timed rules such as the 3 s rejoin delay and the early-network window are checked by
 * polling with waitFor under real time.
 */
package com.telnebex.mobile

import android.net.ConnectivityManager
import com.telnebex.mobile.vpn.IMivaNorCallback
import com.telnebex.mobile.vpn.IMivaNorService
import com.telnebex.mobile.vpn.MivaNorService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.engine.EngineStandIn
import stubs.host.AppHost

/** The bound MivaNorService on its own, driven through its binder with the engine stand-in behind it. */
class ServiceTest : AppTestBase() {
    /**
     * Copy-on-write, because events come from binder and emitter threads while the test thread
     * reads and filters the list.
     */
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var binder: IMivaNorService

    // onCreate has made the engine and started its netdisk (an earlier test's engine has its netdisk stopped).
    @Before fun ready() {
        assertTrue(waitFor { EngineStandIn.latest()?.netdiskStatus()?.contains("\"running\":true,\"port\":18090") == true })
        bind()
    }

    private fun bind() {
        // onBind(null) returns the service's binder, and asInterface wraps it for in-process
        // calls.
        binder = IMivaNorService.Stub.asInterface(service.get().onBind(null))
        binder.registerCallback(object : IMivaNorCallback.Stub() {
            override fun onEvent(json: String) { events.add(json) }
        })
    }

    /**
     * Polls every 20 ms until ok() holds or ms has passed, then evaluates once more, so a
     * condition met right at the deadline still counts.
     */
    private fun waitFor(ms: Long = 1500, ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!ok() && System.currentTimeMillis() < end) Thread.sleep(20)
        return ok()
    }

    private fun title(): String? {
        // Issues a start command (flags 0, start id 2) before reading the title of the last
        // foreground notification.
        service.startCommand(0, 2)
        return shadowOf(service.get()).lastForegroundNotification?.extras?.getString("android.title") // null while a stop removes it
    }

    /**
     * Counts the joined state events so far. Each successful rejoin adds one.
     */
    private fun joinedCount() = events.count { it.contains("\"state\":\"joined\"") }

    /**
     * Finds the service's own registered network callback by its class-name prefix, so the test
     * can announce new networks. single fails if there is not exactly one.
     */
    private fun networkCallback(): ConnectivityManager.NetworkCallback =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .single { it.javaClass.name.startsWith(MivaNorService::class.java.name) }

    @Test fun serviceRunsTunRejoinMigrationRevokeAndLeave() {
        binder.join("svc")
        // A positive fd means a TUN descriptor was attached to the engine.
        assertTrue(waitFor { engine().attachedFd() > 0 })
        networkCallback().onAvailable(ShadowNetwork.newInstance(7)) // within the first 3 s: recorded only
        val shadow = shadowOf(service.get())
        assertEquals(R.drawable.ic_vpn_notif, shadow.lastForegroundNotification.smallIcon.resId)
        assertEquals("VPN已连接", title())

        // A dropped link closes the TUN and rejoins after 3 s (reemitJoined: the engine still holds the network).
        engine().emitEvent("""{"type":"state","state":"disconnected"}""")
        assertEquals("VPN连接中…", title())
        assertTrue(waitFor(5000) { joinedCount() == 2 && title() == "VPN已连接" })
        // No migration has happened yet, because the first onAvailable fell inside the first 3 s.
        assertEquals(0, engine().migrateCount())
        networkCallback().onAvailable(ShadowNetwork.newInstance(8))
        // A new network after that window triggers exactly one migration within 3.5 s.
        assertTrue(waitFor(3500) { engine().migrateCount() == 1 })

        var n = events.size
        // Revocation disconnects the engine and stops the service, which drops back to the
        // connecting title.
        service.get().onRevoke()
        assertTrue(waitFor { title() == "VPN连接中…" && events.drop(n).any { it.contains("disconnected") } })
        assertTrue(shadow.isStoppedBySelf && engine().state().contains("\"state\":\"disconnected\""))

        // A cold start with a stored rejoin target rejoins after 2 s.
        binder.join("svc")
        assertTrue(waitFor { title() == "VPN已连接" })
        val before = engine()
        // Destroying the service and creating a new one acts as a cold start. The stored rejoin
        // target makes the new engine rejoin and attach a TUN within 4 s.
        service.destroy()
        service = AppHost.serveVpnService(app)
        bind()
        assertTrue(waitFor(4000) { engine() !== before && engine().attachedFd() > 0 })

        // leave from the bridge: disconnected, TUN closed, stopped, nothing left to rejoin.
        n = events.size
        binder.leave()
        assertTrue(waitFor { shadowOf(service.get()).isStoppedBySelf })
        assertTrue(events.drop(n).any { it.contains("disconnected") })
        // After leave, the rejoin target is empty, so a later cold start has nothing to rejoin.
        assertEquals("", engine().rejoinTarget())
        assertEquals("VPN连接中…", title())
    }

    @Test fun eventsFromTwoThreadsAtOnceBothReachTheClient() {
        // The latch marks the moment the first event is inside this callback. The callback then
        // sleeps 300 ms, so the second emit overlaps it.
        val inFirst = CountDownLatch(1)
        binder.registerCallback(object : IMivaNorCallback.Stub() {
            override fun onEvent(json: String) { if ("first" in json) { inFirst.countDown(); Thread.sleep(300) } }
        })
        val first = Thread { engine().emitEvent("""{"type":"first"}""") }.apply { start() }
        inFirst.await()
        runCatching { engine().emitEvent("""{"type":"second"}""") }
        first.join()
        // Both events reach the first registered callback even though their deliveries overlapped.
        assertTrue(events.any { "first" in it } && events.any { "second" in it })
    }

    @Test fun rejoinSuppressedOnceAfterManualJoinAndTunRules() {
        val drop = """{"type":"state","state":"disconnected"}"""
        binder.join("svc")
        assertTrue(waitFor { engine().attachedFd() > 0 })
        binder.joinNetwork("nope") // a manual join that fails arms the suppression
        assertTrue(waitFor { events.any { it.contains("未知网络: nope") } })
        engine().emitEvent(drop)
        // This wait is longer than the 3 s rejoin delay, so a rejoin would have appeared. The drop
        // was suppressed and one joined event remains.
        Thread.sleep(3500)
        assertEquals(1, joinedCount())
        engine().emitEvent(drop) // only once: this one rejoins
        assertTrue(waitFor(5000) { joinedCount() == 2 && title() == "VPN已连接" })

        // An address with an octet of 300 makes TUN setup fail with 'bad ip', leaving the title at
        // connecting.
        engine().emitEvent("""{"type":"state","state":"joined","ip":"10.26.1.300/32"}""")
        assertTrue(waitFor { events.any { it.contains("bad ip: 10.26.1.300/32") } })
        assertEquals("VPN连接中…", title())
        networkCallback().onAvailable(ShadowNetwork.newInstance(9)) // no TUN: no migration
        engine().reemitJoined()
        assertTrue(waitFor { title() == "VPN已连接" })
        // Waits past the time in which a migration would have fired, so a count of zero means none
        // was started.
        Thread.sleep(2500)
        assertEquals(0, engine().migrateCount())

        // With VPN consent refused, the next joined event fails to establish a TUN and the title
        // stays at connecting.
        AppHost.vpnConsent(false)
        engine().reemitJoined()
        assertTrue(waitFor { events.any { it.contains("TUN establish 失败") } })
        assertEquals("VPN连接中…", title())
    }
}
