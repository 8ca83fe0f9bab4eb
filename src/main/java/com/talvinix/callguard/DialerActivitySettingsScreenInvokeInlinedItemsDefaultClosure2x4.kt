/*
 * Draws the character row at a list index and marks it selected when its id matches the selected
 * character.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talvinix.callguard.data.character.CallGuardAiCharacter

class DialerActivitySettingsScreenInvokeInlinedItemsDefaultClosure2x4(
    private val items: List<Any?>,
    private val selectedAiCharacter: CallGuardAiCharacter,
    private val onSelectAiCharacter: (CallGuardAiCharacter) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, and the item there must be a CallGuardAiCharacter, or
        // the cast throws.
        val character = items[index] as CallGuardAiCharacter
        // Selection compares ids, so an equal-id copy still counts as selected.
        val selected = character.id == selectedAiCharacter.id
        CharacterSelectionRow(
            character = character,
            selected = selected,
            onSelect = { onSelectAiCharacter(character) },
        )
    }
}
