/*
 * Tests the settings screen against local update servers. serve() starts an UpdateServer on a free
 * port and points updateServerBase at it, and stopServers() stops every server started and
 * restores the original base after each test. The UI test goes through the update check, a
 * download paused halfway, the install-permission path and the install intent, then the device
 * rename, the server address, the two switches, log export, the external links and the contact
 * sheet. updateStateRules checks compareVersions and the view model's update state without any UI.
 */
package com.telnebex.mobile

import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import com.telnebex.mobile.update.compareVersions
import com.telnebex.mobile.update.updateServerBase
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.update.UpdateServer

@Config(qualifiers = "h1000dp") // the whole settings card on screen
class SettingsTest : AppTestBase() {
    /**
     * 200,000 bytes in a counting pattern are served as the APK and compared with the saved file.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    private val servers = mutableListOf<UpdateServer>()

    /**
     * Stores the value of start(0) in updateServerBase, so the app's next check goes to this
     * server.
     */
    private fun serve(version: String) = UpdateServer(version, "2026-12-01", apk).also {
        servers += it
        updateServerBase = it.start(0)
    }

    /**
     * Captured when the test object is built, before any serve() changes it, so stopServers can
     * restore it.
     */
    private val base0 = updateServerBase

    @After fun stopServers() { servers.forEach { it.stop() }; updateServerBase = base0 }

    /**
     * Unlike the other tests' click, this one does not wait for the text first. It clicks and then
     * settles.
     */
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); settle() }
    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(5000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Pops the next activity intent Robolectric recorded as started.
     */
    private fun nextIntent(): Intent = shadowOf(app).nextStartedActivity

    @Test fun updateRenameServerSwitchesExportLinksAndContact() {
        launch()
        settle()
        click("设置")

        serve("1.0.0")
        click("检查更新")
        await("已是最新版本")
        // The server is started and at once stopped, so updateServerBase points at a closed port
        // and the check fails with a refused connection.
        serve("1.0.0").stop()
        click("检查更新")
        await("refused", substring = true)
        // holdHalfway pauses the APK at its midpoint, so progress stays at 50% until release().
        val server = serve("1.2.0").holdHalfway()
        click("检查更新")
        await("发现新版本 1.2.0（2026-12-01）")
        click("下载更新 1.2.0")
        await("下载中 50%")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertExists()
        server.release()
        await("立即更新")
        // The finished APK is saved as updates/app-<version>.apk under the app's external files
        // dir.
        val saved = File(app.getExternalFilesDir(null), "updates/app-1.2.0.apk")
        assertArrayEquals(apk, saved.readBytes())
        // When installing unknown apps is not allowed, 立即更新 opens that settings screen instead of
        // installing.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        click("立即更新")
        await("安装未知应用", substring = true)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextIntent().action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("立即更新")
        nextIntent().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The APK is handed to the installer through a content URI with the package-archive
            // MIME type.
            assertEquals("content", it.data!!.scheme)
            assertEquals("application/vnd.android.package-archive", it.type)
        }

        click("修改本机名称")
        compose.onNode(hasSetTextAction()).performTextReplacement("Pixel")
        click("确定")
        click("修改本机名称")
        // Reopening the rename dialog shows the saved name, and 取消 then closes it without changing
        // anything.
        compose.onNode(hasSetTextAction() and hasText("Pixel")).assertExists()
        click("取消")
        click("服务器地址")
        compose.onNode(hasSetTextAction()).performTextReplacement("ctl.example:7443")
        click("确定")
        compose.onNodeWithText("当前服务器：ctl.example:7443").assertExists()

        // The first two toggles in layout order. share starts on and log starts off, and each
        // click flips one of them.
        val (share, log) = compose.onAllNodes(isToggleable()).let { it[0] to it[1] }
        share.assertIsOn().performClick()
        log.assertIsOff().performClick()
        settle()
        share.assertIsOff()
        log.assertIsOn()

        click("导出日志")
        compose.waitUntil(5000) { ShadowToast.getTextOfLatestToast()?.startsWith("日志已导出") == true }
        val exported = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logs/engine.log")
        // The exported engine log contains the new device name, so the rename reached the engine.
        assertTrue(exported.readText().contains("\"device_name\":\"Pixel\""))

        click("前往控制台")
        assertEquals("https://console.example", nextIntent().dataString)
        click("隐私政策")
        assertEquals("https://www.portal.example/#/privacy", nextIntent().dataString)
        click("联系客服")
        click("复制邮箱地址")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("support@mail.example", clip.getItemAt(0).text)
        // Copying the address closes the contact sheet, so its button is gone.
        compose.onAllNodesWithText("复制邮箱地址").assertCountEquals(0)
    }

    @Test fun updateStateRules() {
        // Components compare as numbers, so 10 is greater than 9.
        assertTrue(compareVersions("1.10.0", "1.9.2") > 0)
        // A missing component counts as 0, and a leading 'v' is ignored.
        assertTrue(compareVersions("1.2", "1.2.0") == 0 && compareVersions("v1.2.1", "1.2.0") > 0)
        assertTrue(compareVersions("1.0.0", "1.0.1") < 0)
        // A '-rc1' suffix is dropped before comparing, so 1.2.3-rc1 equals 1.2.3 and is below
        // 1.2.4.
        assertTrue(compareVersions("1.2.3-rc1", "1.2.4") < 0 && compareVersions("1.2.3-rc1", "1.2.3") == 0)

        val server = serve("2.0.0").holdHalfway()
        val vm = AppViewModel()
        // Polls up to 100 times at 50 ms intervals (about 5 s), then asserts the condition.
        fun waitFor(cond: () -> Boolean) { repeat(100) { if (!cond()) Thread.sleep(50) }; assertTrue(cond()) }
        assertFalse(vm.installUpdate()) // nothing downloaded yet
        vm.checkUpdate()
        waitFor { vm.update.available != null }
        vm.startDownload()
        waitFor { vm.update.progress == 50 }
        // A snapshot of the state mid-download. The two calls below must leave the whole update
        // state equal to it.
        val mid = vm.update
        vm.checkUpdate() // ignored while downloading
        vm.startDownload() // ignored too: progress is not reset
        assertEquals(mid, vm.update)
        server.release()
        waitFor { vm.update.downloadedPath != null }
        assertFalse(vm.update.downloading)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(vm.installUpdate())
        // A refused install leaves an installHint for the user and keeps the downloaded path.
        assertNotNull(vm.update.installHint)
        assertEquals(File(app.getExternalFilesDir(null), "updates/app-2.0.0.apk").path, vm.update.downloadedPath)
    }
}
