package com.telnebex.mobile.engine

/** Returns the shared Android engine bridge instance. */
fun createEngineBridge(): EngineBridge =
    AndroidEngineBridge.get()
