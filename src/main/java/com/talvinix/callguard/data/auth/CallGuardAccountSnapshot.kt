/*
 * Account state parsed from the backend. voicemailRouting and incomingCallBackground are null when
 * the server omits them or sends them empty.
 */
package com.talvinix.callguard.data.auth

data class CallGuardAccountSnapshot(
    val user: CallGuardUser,
    val creditBalance: Int,
    val creditCurrency: String,
    val canUseAi: Boolean,
    val minimumCreditsToStart: Int,
    val creditsPerMinute: Int,
    val chargeOnlyWhenAiModeEnabled: Boolean,
    val voicemailRouting: CallGuardVoicemailRouting?,
    val incomingCallBackground: CallGuardIncomingCallBackground?,
    val links: CallGuardAccountLinks,
)
