/*
 * Pairs a session token and optional expiry with its user.
 */
package com.talvinix.callguard.data.auth

data class CallGuardSession(
    val sessionToken: String,
    val expiresAt: String?,
    val user: CallGuardUser,
)
