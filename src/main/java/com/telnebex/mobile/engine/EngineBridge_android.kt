package com.telnebex.mobile.engine

/** Returns the shared Android engine bridge instance. */
actual fun createEngineBridge(): EngineBridge =
    AndroidEngineBridge.get()
