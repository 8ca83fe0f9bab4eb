/*
 * Keeps app settings in one private SharedPreferences file and exposes each setting as a property.
 * Each getter reads the file every time and falls back to a default when the key is absent. Each
 * setter writes with apply(). A string set of handoff ids tracks which callback candidates have
 * been notified: one method checks the set, one adds an id and one removes an id. Every instance
 * opens the same file name, so separate instances share the same values.
 */
package com.talvinix.callguard.data.prefs

import android.content.Context
import android.content.SharedPreferences
import com.talvinix.callguard.data.character.CallGuardAiCharacters

class AppPreferences(
    context: Context
) {
    /**
     * MODE_PRIVATE keeps the file to this app; no property caches a value, so each read goes back
     * to this object.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Reads true until a value is first written.
     */
    var autoSilenceLikelySpam: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SILENCE, true)
        set(value) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so the next get already sees the new value.
            prefs.edit().putBoolean(KEY_AUTO_SILENCE, value).apply()
        }

    var aiAssistEnabled: Boolean
        get() = prefs.getBoolean(KEY_AI_ASSIST, false)
        set(value) {
            prefs.edit().putBoolean(KEY_AI_ASSIST, value).apply()
        }

    /**
     * The default id is used both for a missing key and if getString yields null.
     */
    var selectedAiCharacterId: String
        get() = prefs.getString(KEY_SELECTED_AI_CHARACTER_ID, CallGuardAiCharacters.defaultId())
            ?: CallGuardAiCharacters.defaultId()
        set(value) {
            prefs.edit().putString(KEY_SELECTED_AI_CHARACTER_ID, value).apply()
        }

    var selectedUiLookId: String
        get() = prefs.getString(KEY_SELECTED_UI_LOOK_ID, DEFAULT_UI_LOOK_ID) ?: DEFAULT_UI_LOOK_ID
        set(value) {
            prefs.edit().putString(KEY_SELECTED_UI_LOOK_ID, value).apply()
        }

    /**
     * An empty string stands for "unset", so a stored empty prompt cannot be told apart from no
     * prompt.
     */
    var incomingCallBackgroundPrompt: String
        get() = prefs.getString(KEY_INCOMING_CALL_BACKGROUND_PROMPT, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_INCOMING_CALL_BACKGROUND_PROMPT, value).apply()
        }

    var incomingCallBackgroundUpdatedAt: String
        get() = prefs.getString(KEY_INCOMING_CALL_BACKGROUND_UPDATED_AT, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_INCOMING_CALL_BACKGROUND_UPDATED_AT, value).apply()
        }

    var incomingCallBackgroundImagePath: String
        get() = prefs.getString(KEY_INCOMING_CALL_BACKGROUND_IMAGE_PATH, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_INCOMING_CALL_BACKGROUND_IMAGE_PATH, value).apply()
        }

    /**
     * A missing key gives the compiled-in default base URL, not an empty string.
     */
    var backendBaseUrl: String
        get() = prefs.getString(KEY_BACKEND_BASE_URL, DEFAULT_BACKEND_BASE_URL)
            ?: DEFAULT_BACKEND_BASE_URL
        set(value) {
            prefs.edit().putString(KEY_BACKEND_BASE_URL, value).apply()
        }

    var aiVoicemailCarrierId: String
        get() = prefs.getString(KEY_AI_VOICEMAIL_CARRIER_ID, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_AI_VOICEMAIL_CARRIER_ID, value).apply()
        }

    var aiVoicemailCarrierVerified: Boolean
        get() = prefs.getBoolean(KEY_AI_VOICEMAIL_CARRIER_VERIFIED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_AI_VOICEMAIL_CARRIER_VERIFIED, value).apply()
        }

    /**
     * Reads 0 when never written.
     */
    var lastViewedRecentsTimestamp: Long
        get() = prefs.getLong(KEY_LAST_VIEWED_RECENTS_TIMESTAMP, 0)
        set(value) {
            prefs.edit().putLong(KEY_LAST_VIEWED_RECENTS_TIMESTAMP, value).apply()
        }

    /**
     * A missing key reads as an empty set, so an unknown id returns false.
     */
    fun wasCallbackCandidateNotified(handoffId: String): Boolean {
        val ids = prefs.getStringSet(KEY_NOTIFIED_CALLBACK_HANDOFF_IDS, emptySet()) ?: emptySet()
        return handoffId in ids
    }

    fun markCallbackCandidateNotified(handoffId: String) {
        // Copy before mutating: the set returned by SharedPreferences must not be modified.
        val ids = prefs.getStringSet(KEY_NOTIFIED_CALLBACK_HANDOFF_IDS, emptySet())
            ?.toMutableSet()
            ?: mutableSetOf()
        // Adding an id that is already present leaves the set unchanged, but the write below still
        // happens.
        ids.add(handoffId)
        prefs.edit().putStringSet(KEY_NOTIFIED_CALLBACK_HANDOFF_IDS, ids).apply()
    }

    fun clearCallbackCandidateNotified(handoffId: String) {
        val ids = prefs.getStringSet(KEY_NOTIFIED_CALLBACK_HANDOFF_IDS, emptySet())
            ?.toMutableSet()
            ?: mutableSetOf()
        // remove() returns false for an id that is not stored, so nothing is written in that case.
        if (ids.remove(handoffId)) {
            prefs.edit().putStringSet(KEY_NOTIFIED_CALLBACK_HANDOFF_IDS, ids).apply()
        }
    }

    /**
     * Keys are private, so other code reaches these values only through the properties and methods
     * above.
     */
    private companion object {
        const val PREFS_NAME = "app_prefs"
        const val KEY_AUTO_SILENCE = "auto_silence_likely_spam"
        const val KEY_AI_ASSIST = "ai_assist_enabled"
        const val KEY_SELECTED_AI_CHARACTER_ID = "selected_ai_character_id"
        const val KEY_SELECTED_UI_LOOK_ID = "selected_ui_look_id"
        const val KEY_INCOMING_CALL_BACKGROUND_PROMPT = "incoming_call_background_prompt"
        const val KEY_INCOMING_CALL_BACKGROUND_UPDATED_AT = "incoming_call_background_updated_at"
        const val KEY_INCOMING_CALL_BACKGROUND_IMAGE_PATH = "incoming_call_background_image_path"
        const val KEY_BACKEND_BASE_URL = "backend_base_url"
        const val DEFAULT_BACKEND_BASE_URL = "https://backend.example"
        const val DEFAULT_UI_LOOK_ID = "classic"
        const val KEY_AI_VOICEMAIL_CARRIER_ID = "ai_voicemail_carrier_id"
        const val KEY_AI_VOICEMAIL_CARRIER_VERIFIED = "ai_voicemail_carrier_verified"
        const val KEY_LAST_VIEWED_RECENTS_TIMESTAMP = "last_viewed_recents_timestamp"
        const val KEY_NOTIFIED_CALLBACK_HANDOFF_IDS = "notified_callback_handoff_ids"
    }
}
