/*
 * Ignores its argument and returns null, so all items share one content type.
 */
package com.telnebex.mobile.ui

// Default content type: none for every item.
internal object NetdiskItems21Default1: Function1<Any?, Any?> {
    override public fun invoke(item: Any?, ): Any? {
        return null
    }
}
