/*
 * Holds an application Context, null until set, for later lookup through get().
 */
package com.telnebex.mobile.engine

import android.content.Context

object MivaNorContextHolder {
    /**
     * Volatile, so a context set on one thread is visible to readers on other threads.
     */
    @Volatile
    internal var appContext: Context? = null

    fun get(): Context? = appContext
}
