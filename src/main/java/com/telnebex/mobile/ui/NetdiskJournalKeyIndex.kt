/*
 * Maps a list position to the key of the journal task at that position in items.
 */
package com.telnebex.mobile.ui

import com.telnebex.mobile.netdisk.JournalTask

class NetdiskJournalKeyIndex(
        private val key: (JournalTask) -> Any,
        private val items: List<JournalTask>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
