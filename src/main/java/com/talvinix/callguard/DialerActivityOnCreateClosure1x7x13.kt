/*
 * Records the chosen AI character by its id, both in Compose state for the current screen and in
 * app preferences so the choice is kept later.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

import com.talvinix.callguard.data.character.CallGuardAiCharacter

internal class DialerActivityOnCreateClosure1x7x13(
    private val app: CallGuardApplication,
    private val selectedAiCharacterId: MutableState<String>,
) : (CallGuardAiCharacter) -> Unit {
    override fun invoke(character: CallGuardAiCharacter) {
        selectedAiCharacterId.value = character.id
        app.container.appPreferences.selectedAiCharacterId = character.id
    }
}
