package com.telnebex.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** AppViewModel.onStateEvent's rules, fed as engine events through the bound service and the bridge. */
class StateEventRulesTest : AppTestBase() {
    @Test fun connectedAtTrustAndOptionalFields() {
        // No UI here: the main looper is pumped directly (compose.waitForIdle waits for a hierarchy).
        fun pump(ms: Long) = repeat((ms / 25).toInt()) { Thread.sleep(25); ShadowLooper.idleMainLooper() }
        val vm = AppViewModel().apply { start() }
        pump(300)
        fun send(json: String) { engine().emitEvent(json); pump(100) }
        fun connected(extra: String) = send("""{"type":"state","state":"connected"$extra}""")
        val now = System.currentTimeMillis()

        send("""{"type":"state","state":"joined","ip":"10.26.0.9/32","name":"n1","uuid":"u1","recent":[{"uuid":"u1","name":"n1"}]}""")
        connected(""","connected_at":${now - 5000}""")
        assertEquals(now - 5000, vm.ui.connectTimeMs)
        connected(""","connected_at":${now + 30_000}""") // up to now+60 s is trusted
        assertEquals(now + 30_000, vm.ui.connectTimeMs)
        connected(""","connected_at":${now + 3_600_000}""") // too far ahead: the existing time stays
        connected("")
        assertEquals(now + 30_000, vm.ui.connectTimeMs)

        // Absent fields keep their values; an error carried by a connected event survives.
        send("""{"type":"state","device_name":"pad"}""")
        connected(""","error":"x"""")
        with(vm.ui) {
            assertEquals(listOf("connected", "10.26.0.9/32", "n1", "u1", "pad", "x"),
                listOf(state, ip, networkName, networkUuid, deviceName, error))
            assertEquals("n1", recent.single().name)
        }

        send("""{"type":"state","state":"disconnected"}""")
        assertEquals(0L, vm.ui.connectTimeMs)
        val before = System.currentTimeMillis()
        connected(""","connected_at":0""") // untrusted with none kept: now
        assertTrue(vm.ui.connectTimeMs in before..System.currentTimeMillis())
    }
}
