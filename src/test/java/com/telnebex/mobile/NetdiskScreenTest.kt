/*
 * Runs the netdisk screens end to end. Each test writes files into a disk directory with open(),
 * launches the app, and reaches either the local netdisk from the home screen or box's netdisk
 * through the management tab. It then works through browsing, folder creation, uploads, downloads
 * with cancel and resume, the trash, the records, selecting server tasks and the run switch.
 * Downloads land under DownloadsProvider.root and are compared byte for byte with their source.
 * NetdiskServer.holdChunks pauses chunk serving until release(), and clear() releases it after
 * every test so a paused server cannot stall the next one.
 */
package com.telnebex.mobile

import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.telnebex.mobile.netdisk.NetdiskApi
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.engine.EngineStandIn
import stubs.host.AppHost
import stubs.host.DownloadsProvider
import stubs.netdisk.NetdiskServer

/**
 * A tall screen keeps the rows and buttons the tests tap visible without scrolling.
 */
@Config(qualifiers = "h1000dp")
class NetdiskScreenTest : AppTestBase() {
    /**
     * Lazy, so app's files dir is read only when a test first uses the local disk root.
     */
    private val local by lazy { File(app.filesDir, "engine/netdisk") }
    /**
     * Set by open(). Tests use it to hand a picked file to the running activity through
     * AppHost.pickFile.
     */
    private lateinit var activity: ActivityScenario<MainActivity>

    @After fun clear() { System.clearProperty(EngineStandIn.PEERS_PROPERTY); NetdiskServer.release() }

    /**
     * Waits up to 8 s for the text before clicking, then settles.
     */
    private fun click(text: String) { await(text); compose.onNodeWithText(text).performClick(); settle() }
    /**
     * Matches the exact text unless substring is true, which is used for messages that carry a
     * variable tail.
     */
    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(8000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    /** Clicks [action] on the row that shows [row]. */
    private fun clickIn(row: String, action: String) {
        await(row)
        // Every row shows the same action labels, so hasAnyAncestor narrows the click to the row
        // whose text is [row].
        compose.onNode(hasText(action) and hasAnyAncestor(hasText(row))).performClick(); settle()
    }

    private fun open(disk: File, vararg files: Pair<String, ByteArray>) {
        // A name may contain '/', as in 'docs/a.txt', so parent directories are created before the
        // bytes are written.
        files.forEach { (name, bytes) -> disk.resolve(name).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        activity = launch()
        settle()
        // The local disk opens from the home screen. A peer disk needs a joined network and then
        // the clickable node in box's card on the management tab.
        if (disk == local) return click("本机网盘")
        compose.onNode(hasSetTextAction()).performTextInput("team")
        click("加入")
        click("组网管理")
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("box"))).performClick()
    }

    /**
     * Reads every MediaStore Downloads row, pairing column 1 with column 3, and takes the last row
     * whose column 1 equals [name]. The function returns true when that row's column 3 is 1.
     */
    private fun pending(name: String) = app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(1) to c.getInt(3) else null }.toList() }.last { it.first == name }.second == 1

    @Test fun browseCreateFolderUploadAndJournal() {
        // A nested path makes the listing show a '[文件夹] docs' folder row.
        open(local, "docs/a.txt" to "aaa".toByteArray())
        click("[文件夹] docs")
        await("a.txt")
        compose.onNodeWithText("/docs").assertExists()
        click("上一级")
        await("[文件夹] docs")
        click("新建文件夹")
        compose.onNode(hasSetTextAction()).performTextInput("new")
        click("确认")
        await("[文件夹] new")
        assertTrue(local.resolve("new").isDirectory)
        click("[文件夹] new")
        click("上传")
        activity.onActivity { AppHost.pickFile(it, tmp.root.resolve("gone.bin")) } // a pick that can't be read is dropped
        settle()
        click("上传")
        // 5,000,000 bytes in a repeating 0..250 pattern, so any byte written to the wrong place
        // changes the content.
        val pick = tmp.newFile("up.bin").apply { writeBytes(ByteArray(5_000_000) { (it % 251).toByte() }) }
        activity.onActivity { AppHost.pickFile(it, pick) }
        await("上传完成: up.bin")
        await("up.bin")
        assertArrayEquals(pick.readBytes(), local.resolve("new/up.bin").readBytes())
        click("传输")
        await("本机记录")
        compose.onNodeWithText("上传 · 完成", substring = true).assertExists()
    }

    @Test fun downloadCancelAndResume() {
        // 40 shl 20 bytes (40 MiB), mixing it and it / 7 so that different chunks hold different
        // bytes.
        val big = ByteArray(40 shl 20) { (it * 31 + it / 7).toByte() }
        open(local, "big.bin" to big)
        await("big.bin")
        // Pauses serving after five chunks, so the download sits at the 50% the next await expects
        // and 取消下载 can be pressed mid-transfer.
        NetdiskServer.holdChunks(5)
        click("下载")
        await("下载中 big.bin 50%")
        click("取消下载")
        // Released only after the cancel, so the paused transfer cannot finish before it is
        // cancelled.
        NetdiskServer.release()
        await("下载已取消", substring = true)
        click("下载")
        await("已保存: 下载文件夹/big.bin")
        assertArrayEquals(big, DownloadsProvider.root.resolve("big.bin").readBytes())
        // The saved MediaStore row is no longer marked pending once the resumed download finishes.
        assertFalse(pending("big.bin"))
        click("传输") // the cancelled download's server task was resumed, no second one made
        await("下载 · done", substring = true)
        // One server task is 'done', which shows the resume reused it. The local records keep one
        // '失败' entry and one '完成' entry.
        compose.onAllNodesWithText("下载 · done", substring = true).assertCountEquals(1)
        compose.onAllNodesWithText("下载 · 失败", substring = true).assertCountEquals(1)
        compose.onAllNodesWithText("下载 · 完成", substring = true).assertCountEquals(1)
    }

    @Test fun trashRestorePurgeAndClear() {
        open(local, "a.txt" to byteArrayOf(1), "b.txt" to byteArrayOf(2))
        clickIn("a.txt", "删除")
        await("已移入回收站")
        assertFalse(local.resolve("a.txt").exists())
        click("回收站")
        // Restores the only item in the trash, a.txt, to its original path.
        click("恢复")
        await("已恢复到原路径")
        assertTrue(local.resolve("a.txt").exists())
        await("回收站是空的")
        click("文件")
        await("a.txt")
        clickIn("a.txt", "删除")
        clickIn("b.txt", "删除")
        click("回收站")
        await("b.txt")
        compose.onAllNodesWithText("永久删除")[1].performClick() // newest first: b.txt, then a.txt
        await("永久删除 a.txt？删除后无法恢复")
        click("确认")
        await("已永久删除 a.txt")
        click("清空回收站")
        click("确认")
        // Only b.txt was left after a.txt was purged, so clearing reports one item.
        await("已清空回收站 1 项")
        await("回收站是空的")
        // Afterwards the disk root holds nothing but the .parts and .trash directories, and .trash
        // is empty.
        assertEquals(listOf(".parts", ".trash"), local.list()!!.sorted())
        assertTrue(local.resolve(".trash").list()!!.isEmpty())
    }

    @Test fun recordsListAndClear() {
        open(local, "r.txt" to byteArrayOf(1))
        clickIn("r.txt", "删除")
        click("留痕")
        await("delete  r.txt")
        // The record carries the requesting address, which is loopback for the local disk.
        compose.onNodeWithText("127.0.0.1", substring = true).assertExists()
        click("清空留痕")
        await("已清空留痕 1 条")
        await("暂无留痕记录")
    }

    @Test fun serverTasksSelectAndCancel() {
        open(local, "t1.bin" to ByteArray(10), "t2.bin" to ByteArray(10))
        // Creates two server download tasks through the API on the local netdisk's port, without
        // using the UI.
        runBlocking { NetdiskApi("127.0.0.1:18090").run { initDownload("t1.bin", 4); initDownload("t2.bin", 4) } }
        click("传输")
        await("t2.bin")
        // Selection circles are clickable, not toggleable and have no text, which tells them apart
        // from the text buttons and the switches.
        val circle = hasClickAction() and !isToggleable() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        compose.onAllNodes(circle).onFirst().performClick()
        compose.onAllNodes(circle)[1].performClick()
        click("取消所选(2)")
        await("取消所选的 2 个传输任务？")
        click("确认")
        // '2/2' counts the cancelled tasks against the selected ones. Both then show as cancelled.
        await("已取消 2/2")
        compose.onAllNodesWithText("下载 · cancelled", substring = true).assertCountEquals(2)
    }

    @Test fun stopAndStartTheLocalNetdisk() {
        open(local, "s.txt" to byteArrayOf(1))
        await("运行中")
        // The first toggleable node on this screen is the netdisk run switch.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        await("已停止")
        await("本机网盘未启动或无法访问", substring = true)
        // Checks the engine's own status JSON, not just the on-screen label.
        assertFalse(engine().netdiskStatus().contains("\"running\":true"))
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        await("运行中")
        await("s.txt")
    }

    @Test fun peerNetdiskBrowseTransferAndTrash() {
        val root = tmp.newFolder("box-disk")
        // A single online peer whose last field is its disk root. On return, '全部 (2)' counts box
        // and this device.
        System.setProperty(EngineStandIn.PEERS_PROPERTY, "box,10.26.9.2,linux,online,p2p,${root.absolutePath}")
        // 5 shl 20 bytes (5 MiB) with a counting pattern.
        val doc = ByteArray(5 shl 20) { it.toByte() }
        open(root, "docs/p.bin" to doc)
        click("[文件夹] docs")
        clickIn("p.bin", "下载")
        await("已保存: 下载文件夹/p.bin")
        assertArrayEquals(doc, DownloadsProvider.root.resolve("p.bin").readBytes())
        clickIn("p.bin", "删除")
        await("已移入回收站")
        click("回收站")
        click("恢复")
        await("已恢复到原路径")
        assertTrue(root.resolve("docs/p.bin").exists())
        click("< 返回")
        compose.onNodeWithText("全部 (2)").assertExists()
    }
}
