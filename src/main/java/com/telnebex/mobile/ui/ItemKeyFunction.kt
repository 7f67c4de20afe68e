/*
 * Turns a per-item key function into a lookup by list position.
 */
package com.telnebex.mobile.ui

/** Maps list position to item key. */
class ItemKeyFunction(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
