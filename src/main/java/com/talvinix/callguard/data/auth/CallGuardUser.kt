/*
 * Profile and account flags for a user; only photoUrl is nullable.
 */
package com.talvinix.callguard.data.auth

data class CallGuardUser(
    val userId: String,
    val email: String,
    val displayName: String,
    val photoUrl: String?,
    val accountStatus: String,
    val isAdmin: Boolean,
)
