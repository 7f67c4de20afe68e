/*
 * Android helpers: the first two report traffic deltas from TrafficStats, and the others copy
 * text, read the app version and open a URL through the application context.
 */
package com.telnebex.mobile.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.net.Uri
import com.telnebex.mobile.engine.MivaNorContextHolder

// Bytes sent since the previous call.
fun speedUpBytes(): Long {
    val now = TrafficStats.getTotalTxBytes()
    // A counter that drops never yields a negative delta. Because lastUp starts at 0, the first
    // call returns the whole total.
    val delta = (now - lastUp).coerceAtLeast(0)
    lastUp = now
    return delta
}

// Bytes received since the previous call.
fun speedDownBytes(): Long {
    val now = TrafficStats.getTotalRxBytes()
    val delta = (now - lastDown).coerceAtLeast(0)
    lastDown = now
    return delta
}

fun copyToClipboard(text: String) {
    val cm = MivaNorContextHolder.appContext?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    cm?.setPrimaryClip(ClipData.newPlainText("ip", text))
}

/**
 * Returns "1.0.0" when there is no context, the lookup throws, or versionName is null.
 */
fun appVersion(): String = runCatching {
    MivaNorContextHolder.appContext?.let {
        it.packageManager?.getPackageInfo(it.packageName, 0)?.versionName
    }
}.getOrNull() ?: "1.0.0"

fun openUrl(url: String) {
    // With no context nothing opens, and any exception from startActivity is swallowed. NEW_TASK
    // is needed to start an activity from a non-activity context.
    val ctx = MivaNorContextHolder.appContext ?: return
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * Each counter holds the total seen at the previous call of its speed function.
 */
private var lastUp = 0L
private var lastDown = 0L
