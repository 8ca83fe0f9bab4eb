/*
 * Contract for reading, saving and updating the signed-in CallGuard session and its user.
 */
package com.talvinix.callguard.data.auth

interface AuthRepository {
    fun isSignedIn(): Boolean
    fun getCurrentUserId(): String?
    fun getSessionToken(): String?
    fun getCurrentUser(): CallGuardUser?
    fun saveSession(session: CallGuardSession)
    fun updateUser(user: CallGuardUser)
    fun signOut()
}
