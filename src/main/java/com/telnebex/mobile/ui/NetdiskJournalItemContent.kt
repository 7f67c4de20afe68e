/*
 * Renders the journal task at the given index of items as one JournalRow inside a lazy list item.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telnebex.mobile.netdisk.JournalTask

@Composable
fun LazyItemScope.NetdiskJournalItemContent(items: List<JournalTask>, index: Int) {
    val t = items[index]
    JournalRow(t)
}
