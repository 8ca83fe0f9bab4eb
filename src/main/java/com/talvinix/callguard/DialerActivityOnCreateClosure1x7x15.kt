/*
 * Each call saves the given incoming-call background prompt into Compose state and app preferences
 * as is, with no trimming or validation.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateClosure1x7x15(
    private val app: CallGuardApplication,
    private val incomingCallBackgroundPrompt: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(prompt: String) {
        incomingCallBackgroundPrompt.value = prompt
        app.container.appPreferences.incomingCallBackgroundPrompt = prompt
    }
}
