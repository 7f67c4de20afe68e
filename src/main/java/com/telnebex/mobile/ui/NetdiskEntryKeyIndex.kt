/*
 * Maps a list position to the key of the entry at that position in items.
 */
package com.telnebex.mobile.ui

import com.telnebex.mobile.netdisk.NetEntry

class NetdiskEntryKeyIndex(
        private val key: (NetEntry) -> Any,
        private val items: List<NetEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
