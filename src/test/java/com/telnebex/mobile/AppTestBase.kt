package com.telnebex.mobile

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telnebex.mobile.engine.AndroidEngineBridge
import com.telnebex.mobile.privacy.PrivacyConsentStore
import com.telnebex.mobile.vpn.MivaNorService
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubs.engine.EngineStandIn
import stubs.host.AppHost

/** Starts the app as the system would under Robolectric: the host's parts from stubs/host, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    lateinit var app: Application
    lateinit var service: ServiceController<MivaNorService>

    @Before fun startHost() {
        app = ApplicationProvider.getApplicationContext()
        // The bridge is a process-wide singleton: each test starts from a fresh one, as a new process would.
        AndroidEngineBridge::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppHost.vpnConsent(true)
        AppHost.serveDownloads(tmp.newFolder("Download"))
        val before = EngineStandIn.latest()
        service = AppHost.serveVpnService(app)
        // The service starts its engine and netdisk on IO: let that finish here, or it may outlive the test and hold the port.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end && EngineStandIn.latest().let { it === before || "\"running\":true" !in it.netdiskStatus() }) Thread.sleep(10)
    }

    @After fun stopHost() {
        service.destroy()
        EngineStandIn.stopAll()
    }

    fun launch(agreed: Boolean = true): ActivityScenario<MainActivity> {
        if (agreed) PrivacyConsentStore().agree()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Lets the engine's IO work and the main looper settle. */
    fun settle(ms: Long = 300) {
        repeat((ms / 50).toInt()) { Thread.sleep(50); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); compose.mainClock.advanceTimeBy(50) }
        compose.waitForIdle()
    }

    fun engine(): EngineStandIn = EngineStandIn.latest()
}
