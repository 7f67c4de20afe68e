package com.telnebex.mobile

import android.content.ComponentName
import com.telnebex.mobile.vpn.MivaNorService
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.engine.EngineStandIn
import stubs.host.AppHost

/** The Link tab and the console, from MainActivity through the bound service to the engine stand-in. */
@Config(qualifiers = "w411dp-h891dp")
class LinkTest : AppTestBase() {
    /**
     * onNodeWithText expects exactly one matching node, so performClick or assertExists fails on
     * zero or several matches; assertDoesNotExist passes on zero.
     */
    private fun text(t: String) = compose.onNodeWithText(t)

    private fun joinTyped(id: String) {
        // onNode fails unless exactly one editable field is on screen, so this only works while
        // the Link tab shows a single input.
        compose.onNode(hasSetTextAction()).performTextReplacement(id)
        text("加入").performClick()
    }

    @After fun noPeers() { System.clearProperty(EngineStandIn.PEERS_PROPERTY) }

    @Test fun joinByIdentifierShowsTheConsole() {
        // Two peers separated by ';', with fields separated by ','; the "2/3" checked below
        // depends on this list.
        System.setProperty(EngineStandIn.PEERS_PROPERTY, "pc,10.26.9.9,linux,online,p2p,;nas,10.26.9.8,linux,offline,,")
        launch(); settle()
        // An identifier of spaces only must leave the join button disabled and the engine still
        // disconnected.
        joinTyped("   ")
        text("加入").assertIsNotEnabled()
        settle()
        assertTrue(engine().state().contains("\"state\":\"disconnected\""))

        // The engine is held while the join runs, so the connecting dialog is seen.
        synchronized(engine()) {
            joinTyped("demo")
            text("正在连接中...").assertExists()
        }
        settle(600)
        // Reads the address from the engine's "ip" field without its /32 suffix, which is how the
        // console is expected to show it.
        val ip = Regex("\"ip\":\"([0-9.]+)/32\"").find(engine().state())!!.groupValues[1]
        text("组网已连接").assertExists()
        text("组网-demo").assertExists()
        text(ip).assertExists()
        text("2/3").assertExists()
        text("正在连接中...").assertDoesNotExist()
    }

    @Test fun refusedConsentShowsItsErrorUntilDismissed() {
        // With consent not granted automatically, the join waits on the consent prompt, which the
        // test refuses explicitly below.
        AppHost.vpnConsent(false)
        val scenario = launch(); settle()
        joinTyped("demo")
        settle()
        scenario.onActivity { AppHost.answerConsent(it, false) }
        settle()
        text("VPN 授权被拒绝").assertExists()
        text("正在连接中...").assertDoesNotExist()
        assertTrue(engine().state().contains("\"state\":\"disconnected\""))
        text("知道了").performClick()
        text("VPN 授权被拒绝").assertDoesNotExist()
    }

    @Test fun joinWhileTheServiceIsDisconnectedRunsOnReconnect() {
        launch(); settle()
        // single() also asserts that the activity holds exactly one service binding.
        val conn = shadowOf(app).boundServiceConnections.single()
        val name = ComponentName(app, MivaNorService::class.java)
        conn.onServiceDisconnected(name) // the service's process died
        joinTyped("demo")
        settle()
        // Reconnects with a new binder from the same service controller, so the queued join should
        // run now.
        conn.onServiceConnected(name, service.get().onBind(null)) // the system restarted it
        settle(600)
        text("组网已连接").assertExists()
    }

    @Test fun consoleTicksAndLeaveReturnsToLink() {
        launch(); settle()
        joinTyped("demo")
        settle(600)
        fun duration() = compose.onNode(hasText("秒", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        val first = duration()
        // Both wall time and the compose clock move by two seconds, so the duration text changes
        // whether it follows real time or frame time.
        Thread.sleep(2100)
        compose.mainClock.advanceTimeBy(2000)
        assertNotEquals(first, duration())

        synchronized(engine()) {
            text("关闭连接").performClick()
            text("正在断开连接...").assertExists()
        }
        settle()
        text("加入组网").assertExists()
        text("正在断开连接...").assertDoesNotExist()
        // After leaving, the engine must hold no rejoin target.
        assertEquals("", engine().rejoinTarget())
    }

    @Test fun recentNetworkRejoinsAndIsRemoved() {
        launch(); settle()
        joinTyped("demo")
        settle(600)
        text("关闭连接").performClick()
        settle()
        text("组网-demo").performClick()
        settle(600)
        text("组网已连接").assertExists()
        text("关闭连接").performClick()
        settle()
        text("移除").performClick()
        settle()
        text("组网-demo").assertDoesNotExist()
        text("暂无最近连接").assertExists()
        // Removing the last recent network leaves the engine's list as an empty JSON array.
        assertEquals("[]", engine().recentNetworks())
    }
}
