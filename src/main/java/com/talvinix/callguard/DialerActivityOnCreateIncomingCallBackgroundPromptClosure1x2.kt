/*
 * Creates Compose state seeded once from the stored incoming-call background prompt; later writes
 * to this state do not update preferences.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DialerActivityOnCreateIncomingCallBackgroundPromptClosure1x2(
    private val app: CallGuardApplication,
) : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(app.container.appPreferences.incomingCallBackgroundPrompt)
}
