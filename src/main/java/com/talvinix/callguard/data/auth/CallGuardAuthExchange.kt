/*
 * Bundles a session with an account snapshot in one value.
 */
package com.talvinix.callguard.data.auth

data class CallGuardAuthExchange(
    val session: CallGuardSession,
    val snapshot: CallGuardAccountSnapshot,
)
