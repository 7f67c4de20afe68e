/*
 * Turns (done, total) byte counts into a progress line for the entry.
 */
package com.telnebex.mobile.ui

import com.telnebex.mobile.netdisk.NetEntry

/** Download progress reporter, shown as a percentage. */
internal class DownloadProgress(
    private val set: (String) -> Unit,
    private val entry: NetEntry,
) : (Long, Long) -> Unit {
    override fun invoke(done: Long, total: Long) {
        set("下载中 ${entry.name} ${done * 100 / total.coerceAtLeast(1)}%")
    }
}
