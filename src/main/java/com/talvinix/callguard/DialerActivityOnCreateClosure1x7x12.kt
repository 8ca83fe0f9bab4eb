/*
 * Toggles AI assist by updating the Compose state so the UI recomposes, then storing the same
 * value in app preferences so it persists.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateClosure1x7x12(
    private val app: CallGuardApplication,
    private val aiAssistEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        aiAssistEnabled.value = enabled
        app.container.appPreferences.aiAssistEnabled = enabled
    }
}
