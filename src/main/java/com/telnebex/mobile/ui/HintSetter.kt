/*
 * Adapts the shared hint state into a plain string callback, for code that only reports text.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState

/** A `(String) -> Unit` that sets the hint. */
internal class HintSetter(private val hint: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { hint.value = value }
}
