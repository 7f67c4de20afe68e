/*
 * Flips one task id into or out of the selected set, assigning a new set so the state change is
 * observed.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.netdisk.NetTask

/**
 * Toggles whether a task row is in the selection.
 */
internal class ToggleSelectionAction(
    private val t: NetTask,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selectedIds.value = if (selectedIds.value.contains(t.id)) selectedIds.value - t.id else selectedIds.value + t.id
    }
}
