/*
 * Adapts an item-based key function to the index form, looking up the item before applying it.
 */
package com.telnebex.mobile.ui

// Maps an item index to the caller's key for that item.
internal class IndexedItemKey(private val key: Function1<Any?, Any>,
    private val items: List<*>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
