/*
 * Renders one member row in a lazy list: casts items[index] to MemberUi, reads that member's last
 * ping from the shared pingResult map, then shows a MemberCard followed by spacing.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.engine.MemberUi

internal class MemberListItem(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val onOpenNetdisk: (String, String) -> Unit,
    private val pingResult: MutableState<Map<String, Int>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Any item that is not a MemberUi throws ClassCastException here.
        val m = items[index] as MemberUi
        val result = pingResult.value
        // Ping results are keyed by p2p id, falling back to the member id
        val pingKey = if (m.p2p_id.isEmpty()) m.id else m.p2p_id
        // Null when the map has no entry under pingKey yet.
        val ping = result[pingKey]
        MemberCard(
            m,
            ping,
            {
                // Assigning a new map rather than mutating the old one is what lets the state
                // change trigger recomposition.
                vm.refreshPing(m) { v ->
                    pingResult.value = pingResult.value + (pingKey to v)
                }
            },
            { onOpenNetdisk(m.netdisk_addr, m.name) }
        )
        Spacer(Modifier.padding(bottom = 8.dp))
    }
}
