/*
 * Starts the real app under Robolectric, its host here: MivaNorApplication, the bound
 * MivaNorService and MainActivity, with the stand-ins from stubs/ (engine, netdisk servers, update
 * server) and the host's parts that Robolectric lacks (stubs/host). It then follows a script of
 * steps (system property start.script, ';'-separated) and prints the screen's text after each;
 * StartWithPictures also writes pictures (needs Robolectric's native graphics, x86_64).
 * Run through scripts/start.sh.
 */
package com.telnebex.mobile.start

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telnebex.mobile.MainActivity
import com.telnebex.mobile.update.updateServerBase
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubs.host.AppHost
import stubs.update.UpdateServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // as the tests: a listing of a few rows shows whole
open class StartSession {
    @get:Rule val compose = createEmptyComposeRule()
    open val pictures = false
    private val home = File(System.getProperty("start.home", "target/start")).absoluteFile
    private lateinit var activity: Activity

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        seed()
        if (System.getProperty("standin.peers") == null) System.setProperty("standin.peers",
            "书房电脑,10.26.0.2,windows,online,p2p,$home/peer-disk;旧手机,10.26.0.3,android,offline,relay,")
        val release = UpdateServer(System.getProperty("start.update.version", "9.9.9"), "修复若干问题", ByteArray(256 * 1024) { it.toByte() })
        updateServerBase = release.start(0)
        AppHost.vpnConsent(System.getProperty("start.vpn.consent", "true").toBoolean())
        AppHost.serveDownloads(File(home, "Download"))
        AppHost.serveVpnService(app)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        val script = System.getProperty("start.script")?.takeIf { it.isNotBlank() }
            ?: "shot 1-first-start;click 同意;wait 1000;shot 2-link"
        script.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step(it) }
        release.stop()
    }

    private fun step(line: String) {
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        println("> $line")
        when (cmd) {
            "click" -> node(arg).performClick()
            "longclick" -> node(arg).performTouchInput { longClick() }
            "button" -> compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(arg)))[0].performClick()
            "type" -> compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(arg)
            "pick" -> AppHost.pickFile(activity, File(arg).absoluteFile)
            "consent" -> AppHost.answerConsent(activity, arg == "yes")
            "wait" -> settle(arg.toLong())
            "shot" -> { settle(300); if (pictures) picture(File(home, "$arg.png")) }
            else -> error("unknown step: $line (click/longclick/button/type/pick/consent/wait/shot)")
        }
        settle(300)
        printScreen()
    }

    /** The node showing exactly [text], else the first one containing it. */
    private fun node(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().let { exact ->
        if (exact.isNotEmpty()) compose.onAllNodesWithText(text)[0] else compose.onAllNodesWithText(text, substring = true)[0]
    }

    private fun settle(ms: Long) {
        repeat((ms / 50).toInt().coerceAtLeast(1)) { Thread.sleep(50); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); compose.mainClock.advanceTimeBy(50) }
        compose.waitForIdle()
    }

    /** Every text on screen, one line per window, dialogs included. */
    private fun printScreen() {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            val texts = mutableListOf<String>()
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
                n.children.forEach(::walk)
            }
            walk(root)
            println("  | " + texts.joinToString(" · "))
        }
    }

    /** Draws every window (activity, then dialogs over a dim) into one PNG. */
    private fun picture(file: File) {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = (global.javaClass.getDeclaredField("mRoots").apply { isAccessible = true }.get(global) as List<*>)
            .map { it!!.javaClass.getMethod("getView").invoke(it) as View }
        val base = views.first()
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        views.forEachIndexed { i, v ->
            if (i > 0) canvas.drawColor(Color.argb(128, 0, 0, 0))
            // Robolectric places no dialog window: centre it as the system does.
            val x = if (i > 0) (base.width - v.width) / 2f else 0f
            val y = if (i > 0) (base.height - v.height) / 2f else 0f
            canvas.save(); canvas.translate(x, y); v.draw(canvas); canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: $file")
    }

    /** Sample files in the local and the peer's netdisk folders. */
    private fun seed() {
        val peer = File(home, "peer-disk").apply { mkdirs() }
        File(peer, "共享资料").mkdirs()
        File(peer, "readme.txt").writeText("这是对方网盘里的文件\n")
        File(peer, "big.bin").writeBytes(ByteArray(9 * 1024 * 1024) { (it % 251).toByte() })
    }
}

/** The start with pictures: Robolectric's native graphics (x86_64). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartWithPictures : StartSession() {
    override val pictures = true
}
