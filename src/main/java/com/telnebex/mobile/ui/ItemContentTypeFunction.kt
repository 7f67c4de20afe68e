/*
 * Wraps contentType so callers pass a list index instead of the item.
 */
package com.telnebex.mobile.ui

class ItemContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
