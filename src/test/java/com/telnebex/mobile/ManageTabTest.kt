/*
 * Runs the management tab through the real UI with two injected peers. It joins a network first,
 * then checks the member filters, the latency cells, ping on tap, copying an IP with a long press
 * and opening a peer's netdisk and coming back. A second test calls the online rule and status
 * label helpers directly. The peer list goes in through a system property that is set before
 * launch() and removed in clearPeers, so it never carries over into the next test.
 */
package com.telnebex.mobile

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.telnebex.mobile.ui.isMemberOnline
import com.telnebex.mobile.ui.memberStatusCn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.engine.EngineStandIn

/**
 * The three cards are the two injected peers plus this device, as the '全部 (3)' count later
 * confirms.
 */
@Config(qualifiers = "h900dp") // room for all three cards
class ManageTabTest : AppTestBase() {
    @After fun clearPeers() { System.clearProperty(EngineStandIn.PEERS_PROPERTY) }

    /** The 延迟 value on the card that shows [text] (the card's merged texts). */
    private fun latencyOf(text: String) = compose.onNode(hasText(text)).fetchSemanticsNode()
        .config[SemanticsProperties.Text].map { it.text }.let { it[it.indexOf("延迟") + 1] }

    @Test fun membersFilterPingCopyAndPeerNetdisk() {
        // Gives box's disk root one file, so the peer netdisk opened at the end has a 'hello.txt'
        // row to wait for.
        val root = tmp.newFolder("box-disk").apply { resolve("hello.txt").writeText("hi") }
        // Peers are separated by ';' and their fields by ','. Only box ends with a disk root,
        // while phone's last two fields are empty.
        System.setProperty(EngineStandIn.PEERS_PROPERTY,
            "box,10.26.9.2,linux,online,p2p,${root.absolutePath};phone,10.26.9.3,android,offline,,")
        launch()
        settle()
        // The test joins a network named 'team' before it opens '组网管理', which is where the member
        // cards appear.
        compose.onNode(hasSetTextAction()).performTextInput("team")
        compose.onNodeWithText("加入").performClick()
        settle()
        compose.onNodeWithText("组网管理").performClick()
        settle()

        // The count covers the two injected peers and this device.
        compose.onNodeWithText("全部 (3)").assertExists()
        // Only phone's card shows the bare '离线' status, so this reads phone's latency before
        // anything has pinged it.
        assertEquals("-", latencyOf("离线")) // never pinged
        // The online filter keeps box and this device, so phone's card drops out.
        compose.onNodeWithText("在线 (2)").performClick()
        compose.onNodeWithText("phone").assertDoesNotExist()
        compose.onNodeWithText("离线 (1)").performClick()
        compose.onNodeWithText("phone").assertExists()
        compose.onNodeWithText("box").assertDoesNotExist()
        // A tap on a card pings that member (the offline one is pinged by no sweep).
        compose.onNodeWithText("phone").performClick()
        compose.waitUntil(3000) { "peer-1" in engine().pinged() }
        compose.onNodeWithText("全部 (3)").performClick()

        // Box is online, so its latency cell turns into a 'Nms' value within 5 s; the regex then
        // needs digits followed by 'ms'.
        compose.waitUntil(5000) { latencyOf("box").endsWith("ms") }
        assertTrue(Regex("\\d+ms").matches(latencyOf("box")))
        assertEquals("-", latencyOf("在线")) // this device: not pinged yet, or -1 from the engine
        compose.onNodeWithText("IP:10.26.9.2").performTouchInput { longClick() }
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("10.26.9.2", clip.getItemAt(0).text)

        // Clicks the clickable node nested under box's card, which opens box's netdisk listing of
        // its disk root.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("box"))).performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("hello.txt").fetchSemanticsNodes().isNotEmpty() }
        // '< 返回' leaves the peer netdisk, and the tab's member list and counts are still there.
        compose.onNodeWithText("< 返回").performClick()
        compose.onNodeWithText("全部 (3)").assertExists()
    }

    @Test fun onlineRuleAndStatusLabel() {
        // Only 'offline', in any case, counts as offline here. An empty status or an unknown one
        // such as 'idle' counts as online.
        assertTrue(isMemberOnline("online") && isMemberOnline("") && isMemberOnline("idle"))
        assertFalse(isMemberOnline("offline") || isMemberOnline("OFFLINE"))
        assertEquals(listOf("在线", "离线"), listOf(memberStatusCn("online"), memberStatusCn("Offline")))
    }
}
