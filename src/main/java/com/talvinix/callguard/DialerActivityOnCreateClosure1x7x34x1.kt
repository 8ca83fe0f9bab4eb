/*
 * Copies the chosen number into the dialed number state and switches to the keypad tab. The number
 * then appears in the keypad field rather than being called.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateClosure1x7x34x1(
    private val dialedNumber: MutableState<String>,
    private val selectedTab: MutableState<PhoneTab>,
) : (String) -> Unit {
    override fun invoke(phoneNumber: String) {
        dialedNumber.value = phoneNumber
        selectedTab.value = PhoneTab.KEYPAD
    }
}
