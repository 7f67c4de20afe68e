/*
 * Renders one record row by casting the indexed item to NetRecord and handing it to RecordRow,
 * with no state or handlers.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telnebex.mobile.netdisk.NetRecord

// Row content for one record.
internal class RecordRowContent(private val items: List<*>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index] as NetRecord
        RecordRow(record=r,)
    }
}
