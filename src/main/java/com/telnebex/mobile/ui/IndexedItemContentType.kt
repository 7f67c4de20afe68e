/*
 * Adapts an item-based content-type function to index form by looking up the item first; null
 * results pass through.
 */
package com.telnebex.mobile.ui

// Maps an item index to the caller's content type for that item.
internal class IndexedItemContentType(private val contentType: Function1<Any?, Any?>,
    private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
