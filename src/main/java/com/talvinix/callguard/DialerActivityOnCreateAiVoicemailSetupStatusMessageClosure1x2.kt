/*
 * Supplies a new Compose state for the AI voicemail setup status message, starting at null; being
 * an object, it captures nothing.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DialerActivityOnCreateAiVoicemailSetupStatusMessageClosure1x2 : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
