/*
 * Renders one journal task row by casting the indexed item to JournalTask and passing it to
 * JournalRow, with no state or handlers.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telnebex.mobile.netdisk.JournalTask

// Row content for one journal task.
internal class JournalRowContent(private val items: List<*>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val jt = items[index] as JournalTask
        JournalRow(task=jt,)
    }
}
