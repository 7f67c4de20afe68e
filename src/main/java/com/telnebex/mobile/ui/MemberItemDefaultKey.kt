/*
 * Ignores its argument and always returns null, whatever item it gets.
 */
package com.telnebex.mobile.ui

internal object MemberItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? { return null }
}
