/*
 * Routing mode, optional target number, carrier list and optional fallback mode.
 */
package com.talvinix.callguard.data.auth

data class CallGuardVoicemailRouting(
    val mode: String,
    val targetNumber: String?,
    val supportedCarriers: List<String>,
    val fallbackMode: String?,
)
