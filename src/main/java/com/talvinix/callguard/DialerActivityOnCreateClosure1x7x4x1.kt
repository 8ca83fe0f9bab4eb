/*
 * Call button handler that reads the dialed number when tapped, not when built, and passes it to
 * the call-placing function even if it is empty.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateClosure1x7x4x1(
    private val attemptPlaceCall: (String) -> Unit,
    private val dialedNumber: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        attemptPlaceCall(dialedNumber.value)
    }
}
