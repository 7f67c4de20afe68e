package com.telnebex.mobile.ui

internal object MemberItemDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always yields null for every item.
     */
    override fun invoke(p1: Any?): Nothing? { return null }
}
