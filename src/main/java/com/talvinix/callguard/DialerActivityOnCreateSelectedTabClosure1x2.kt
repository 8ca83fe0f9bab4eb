/*
 * Supplies a fresh Compose state per call, so tab selection always starts on PhoneTab.KEYPAD.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DialerActivityOnCreateSelectedTabClosure1x2 : () -> MutableState<PhoneTab> {
    override fun invoke(): MutableState<PhoneTab> = mutableStateOf(PhoneTab.KEYPAD)
}
