package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state for whether the AI voicemail setup result is still awaited. */
internal object DialerActivityOnCreateAwaitingAiVoicemailSetupResultClosure1x2 : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
