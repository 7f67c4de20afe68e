/*
 * A function object that ignores its argument and always returns null.
 */
package com.telnebex.mobile.ui

object NetdiskJournalKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
