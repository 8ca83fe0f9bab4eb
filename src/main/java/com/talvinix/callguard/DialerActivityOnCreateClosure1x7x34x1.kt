package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateClosure1x7x34x1(
    private val dialedNumber: MutableState<String>,
    private val selectedTab: MutableState<PhoneTab>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        dialedNumber.value = it
        selectedTab.value = PhoneTab.KEYPAD
    }
}
