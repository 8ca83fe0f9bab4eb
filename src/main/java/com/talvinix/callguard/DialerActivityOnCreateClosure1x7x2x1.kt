/*
 * Appends each pressed key's string to the end of the dialed number, with no length limit or
 * filtering.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateClosure1x7x2x1(
    private val dialedNumber: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(digit: String) {
        dialedNumber.value = dialedNumber.value + digit
    }
}
