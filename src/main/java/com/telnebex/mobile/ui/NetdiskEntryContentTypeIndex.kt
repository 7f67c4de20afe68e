/*
 * Turns a content-type function on entries into one on list positions by looking up the entry at
 * that index in items.
 */
package com.telnebex.mobile.ui

import com.telnebex.mobile.netdisk.NetEntry

class NetdiskEntryContentTypeIndex(
        private val contentType: (NetEntry) -> Any?,
        private val items: List<NetEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
