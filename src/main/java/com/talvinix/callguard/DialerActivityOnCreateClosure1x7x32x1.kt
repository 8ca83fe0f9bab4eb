/*
 * Text-change handler that stores each new search query in the shared contact query state, so
 * every reader of that state recomposes.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateClosure1x7x32x1(
    private val contactQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        contactQuery.value = query
    }
}
