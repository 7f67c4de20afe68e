/*
 * A key function that ignores its argument and always returns null.
 */
package com.telnebex.mobile.ui

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
