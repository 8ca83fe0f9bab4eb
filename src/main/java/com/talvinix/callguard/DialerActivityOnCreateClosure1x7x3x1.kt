/*
 * Backspace handler that removes the last character of the dialed number, so "555" becomes "55".
 * The emptiness check leaves an empty number as it is.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateClosure1x7x3x1(
    private val dialedNumber: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (dialedNumber.value.isNotEmpty()) {
            dialedNumber.value = dialedNumber.value.dropLast(1)
        }
    }
}
