/*
 * Immutable value describing one selectable AI character: its stored id, shown name and
 * description.
 */
package com.talvinix.callguard.data.character

data class CallGuardAiCharacter(
    val id: String,
    val displayName: String,
    val description: String,
)
