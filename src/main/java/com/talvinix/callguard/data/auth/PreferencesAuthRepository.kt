/*
 * Keeps the signed-in session and user profile in one private SharedPreferences file. saveSession
 * writes every key, updateUser rewrites only the profile keys, and signOut clears the whole file.
 * Each reader first checks isSignedIn, so a half-written state reads as signed out. On
 * construction, a leftover signed-in flag with no token is wiped.
 */
package com.talvinix.callguard.data.auth

import android.content.Context
import android.content.SharedPreferences

class PreferencesAuthRepository(context: Context) : AuthRepository {
    private companion object {
        const val PREFS_NAME = "auth_state"
        const val KEY_SIGNED_IN = "signed_in"
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_EXPIRES_AT = "expires_at"
        const val KEY_USER_ID = "user_id"
        const val KEY_EMAIL = "email"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_PHOTO_URL = "photo_url"
        const val KEY_ACCOUNT_STATUS = "account_status"
        const val KEY_IS_ADMIN = "is_admin"
        const val ACCOUNT_STATUS_ACTIVE = "active"
    }

    /**
     * Declared above init because init calls signOut, which needs prefs already assigned.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        val storedToken = prefs.getString(KEY_SESSION_TOKEN, null)
        val hasStoredSession = !storedToken.isNullOrBlank()

        // A signed-in flag without a session token is stale state; wipe it.
        if (!hasStoredSession && prefs.getBoolean(KEY_SIGNED_IN, false)) {
            // The cleanup runs only when the flag is true; a file with neither flag nor token is
            // left untouched.
            signOut()
        }
    }

    override fun isSignedIn(): Boolean {
        val sessionToken = prefs.getString(KEY_SESSION_TOKEN, null)
        val userId = prefs.getString(KEY_USER_ID, null)
        // Needs both token and user id; the stored flag and expiry are ignored. Token "abc" with a
        // blank user id returns false.
        return !sessionToken.isNullOrBlank() && !userId.isNullOrBlank()
    }

    override fun getCurrentUserId(): String? {
        val userId = prefs.getString(KEY_USER_ID, null)
        // The stored id is discarded when either the token or the id is missing.
        return userId.takeIf { isSignedIn() }
    }

    override fun getSessionToken(): String? {
        val sessionToken = prefs.getString(KEY_SESSION_TOKEN, null)
        return sessionToken.takeIf { isSignedIn() }
    }

    override fun getCurrentUser(): CallGuardUser? {
        if (!isSignedIn()) {
            return null
        }
        return CallGuardUser(
            userId = prefs.getString(KEY_USER_ID, null) ?: "",
            email = prefs.getString(KEY_EMAIL, null) ?: "",
            displayName = prefs.getString(KEY_DISPLAY_NAME, null) ?: "",
            photoUrl = prefs.getString(KEY_PHOTO_URL, null),
            accountStatus = prefs.getString(KEY_ACCOUNT_STATUS, ACCOUNT_STATUS_ACTIVE) ?: ACCOUNT_STATUS_ACTIVE,
            isAdmin = prefs.getBoolean(KEY_IS_ADMIN, false),
        )
    }

    override fun saveSession(session: CallGuardSession) {
        // A null expiresAt or photoUrl removes that key rather than storing a value. apply updates
        // memory at once and writes to disk in the background.
        prefs.edit()
            .putBoolean(KEY_SIGNED_IN, true)
            .putString(KEY_SESSION_TOKEN, session.sessionToken)
            .putString(KEY_EXPIRES_AT, session.expiresAt)
            .putString(KEY_USER_ID, session.user.userId)
            .putString(KEY_EMAIL, session.user.email)
            .putString(KEY_DISPLAY_NAME, session.user.displayName)
            .putString(KEY_PHOTO_URL, session.user.photoUrl)
            .putString(KEY_ACCOUNT_STATUS, session.user.accountStatus)
            .putBoolean(KEY_IS_ADMIN, session.user.isAdmin)
            .apply()
    }

    override fun updateUser(user: CallGuardUser) {
        // The token is never touched here, so a signed-out file cannot gain profile data without a
        // session.
        if (!isSignedIn()) {
            return
        }
        prefs.edit()
            .putString(KEY_USER_ID, user.userId)
            .putString(KEY_EMAIL, user.email)
            .putString(KEY_DISPLAY_NAME, user.displayName)
            .putString(KEY_PHOTO_URL, user.photoUrl)
            .putString(KEY_ACCOUNT_STATUS, user.accountStatus)
            .putBoolean(KEY_IS_ADMIN, user.isAdmin)
            .apply()
    }

    override fun signOut() {
        // Removes every key in the file, including the signed-in flag checked in init.
        prefs.edit().clear().apply()
    }
}
