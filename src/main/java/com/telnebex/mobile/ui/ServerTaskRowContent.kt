/*
 * Renders one server task row. It casts the indexed item to NetTask, derives the checked state
 * from the shared set of selected ids, and passes a toggle handler to ServerTaskRow.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telnebex.mobile.netdisk.NetTask

// Row content for one server task, checked when its id is selected.
internal class ServerTaskRowContent(private val items: List<*>,
    private val selectedIds: MutableState<Set<String>>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index] as NetTask
        // This read happens during composition, so any change to the selected set recomposes this
        // row.
        val checked: Boolean = selectedIds.value.contains(t.id)
        // Keyed on the task only, so the toggle is rebuilt just when the task changes.
        val onSelect: () -> Unit = remember(t) { ToggleSelectionAction(t,selectedIds,) }
        ServerTaskRow(task=t,checked=checked,onSelect=onSelect,)
    }
}
