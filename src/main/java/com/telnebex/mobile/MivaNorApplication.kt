package com.telnebex.mobile

import android.app.Application
import android.content.Context
import com.telnebex.mobile.engine.MivaNorContextHolder
import com.telnebex.mobile.engine.VpnNetworkHolder

/**
 * Application entry point: publishes the app context to the engine and
 * starts network tracking.
 */
class MivaNorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Assigned before start() so anything started there can already read the context.
        MivaNorContextHolder.appContext = this
        VpnNetworkHolder.start(this)
    }
}
