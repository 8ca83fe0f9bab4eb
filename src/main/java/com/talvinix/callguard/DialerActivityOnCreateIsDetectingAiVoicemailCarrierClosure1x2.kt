/*
 * Returns a new Compose state for carrier detection on each call, always starting at false.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DialerActivityOnCreateIsDetectingAiVoicemailCarrierClosure1x2 : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
