/*
 * Ignores its argument and returns null, so all items share one content type.
 */
package com.telnebex.mobile.ui

// Default content type: none for every item.
internal object NullContentType: Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
