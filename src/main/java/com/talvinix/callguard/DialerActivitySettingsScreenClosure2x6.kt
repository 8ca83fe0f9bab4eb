package com.talvinix.callguard

import com.talvinix.callguard.data.character.CallGuardAiCharacter

// Lazy list key for a character row.
internal object DialerActivitySettingsScreenClosure2x6 : (CallGuardAiCharacter) -> Any {
    override fun invoke(character: CallGuardAiCharacter): Any = character.id
}
