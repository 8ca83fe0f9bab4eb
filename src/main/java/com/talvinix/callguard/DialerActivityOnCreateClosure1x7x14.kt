/*
 * Records the chosen UI look by its id in Compose state and app preferences, so the screen updates
 * now and the choice is stored.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

import com.talvinix.callguard.ui.looks.CallGuardLook

internal class DialerActivityOnCreateClosure1x7x14(
    private val app: CallGuardApplication,
    private val selectedUiLookId: MutableState<String>,
) : (CallGuardLook) -> Unit {
    override fun invoke(look: CallGuardLook) {
        selectedUiLookId.value = look.id
        app.container.appPreferences.selectedUiLookId = look.id
    }
}
