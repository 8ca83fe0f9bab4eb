/*
 * Fixed catalogue of the selectable AI characters, plus the logic that turns a stored id into one
 * of them. findById trims and lowercases the id, swaps an older numbered slot id for its current
 * id through legacyAliases, then searches all. Anything that still matches nothing, including
 * null, resolves to the Farmer Joe entry, so callers always get a character back.
 */
package com.talvinix.callguard.data.character

object CallGuardAiCharacters {
    const val FARMER_JOE_ID = "farmer_joe"
    const val FARMER_JANE_ID = "farmer_jane"
    const val CAT_LADY_ID = "cat_lady"
    const val SLEEP_DEPRIVED_PARENT_ID = "sleep_deprived_parent"
    const val UNCERTAIN_COLLEGE_STUDENT_ID = "uncertain_college_student"
    /**
     * Unlike the other numbered slots, character_6 has no alias entry and is matched as its own
     * id.
     */
    const val RESERVED_CHARACTER_ID = "character_6"

    /**
     * Lookups take the first entry with a matching id, so ids in this list must stay unique.
     */
    val all = listOf(
        CallGuardAiCharacter(
            id = FARMER_JOE_ID,
            displayName = "Farmer Joe",
            description = "Phone Agent 2 — current default CallGuard voice.",
        ),
        CallGuardAiCharacter(
            id = FARMER_JANE_ID,
            displayName = "Farmer Jane",
            description = "Phone Agent 1 — falls back to Farmer Joe until its backend IDs are added.",
        ),
        CallGuardAiCharacter(
            id = CAT_LADY_ID,
            displayName = "Cat Lady",
            description = "Phone Agent 3 — falls back to Farmer Joe until its backend IDs are added.",
        ),
        CallGuardAiCharacter(
            id = SLEEP_DEPRIVED_PARENT_ID,
            displayName = "Sleep Deprived Parent",
            description = "Phone Agent 4 — falls back to Farmer Joe until its backend IDs are added.",
        ),
        CallGuardAiCharacter(
            id = UNCERTAIN_COLLEGE_STUDENT_ID,
            displayName = "Uncertain College Student",
            description = "Phone Agent 5 — falls back to Farmer Joe until its backend IDs are added.",
        ),
        CallGuardAiCharacter(
            id = RESERVED_CHARACTER_ID,
            displayName = "Character 6",
            description = "Reserved slot — falls back to Farmer Joe until its backend IDs are added.",
        ),
    )

    // Older numbered slot ids mapped to their current character ids.
    private val legacyAliases = mapOf(
        "character_2" to FARMER_JANE_ID,
        "character_3" to CAT_LADY_ID,
        "character_4" to SLEEP_DEPRIVED_PARENT_ID,
        "character_5" to UNCERTAIN_COLLEGE_STUDENT_ID,
    )

    /**
     * Throws if the Farmer Joe entry is ever removed from all, since first requires a match.
     */
    fun default(): CallGuardAiCharacter = all.first { it.id == FARMER_JOE_ID }

    fun defaultId(): String = default().id

    fun findById(id: String?): CallGuardAiCharacter {
        val normalised = id?.trim()?.lowercase()
        // Example: " Character_3 " normalises to "character_3" and maps to cat_lady, while a null
        // id stays null, matches nothing and falls back to default.
        val canonical = legacyAliases[normalised] ?: normalised
        return all.firstOrNull { it.id == canonical } ?: default()
    }
}
