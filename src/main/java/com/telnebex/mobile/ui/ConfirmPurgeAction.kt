/*
 * Only sets the shared confirmation state to a "purge-trash" request carrying the item's id;
 * nothing is deleted here.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.netdisk.TrashItem

/** Opens the confirmation dialog before permanently dropping one trash item. */
internal class ConfirmPurgeAction(
    private val item: TrashItem,
    private val confirmAsk: MutableState<ConfirmAsk?>,
) : () -> Unit {
    override fun invoke() {
        confirmAsk.value = ConfirmAsk("purge-trash", id = item.id)
    }
}
