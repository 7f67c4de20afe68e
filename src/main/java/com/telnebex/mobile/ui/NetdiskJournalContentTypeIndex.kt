/*
 * Turns a content-type function on journal tasks into one on list positions by looking up the task
 * at that index in items.
 */
package com.telnebex.mobile.ui

import com.telnebex.mobile.netdisk.JournalTask

class NetdiskJournalContentTypeIndex(
        private val contentType: (JournalTask) -> Any?,
        private val items: List<JournalTask>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
