/*
 * Reports AI-mode usage: elapsed seconds, per-minute rate, credits charged and credits remaining.
 */
package com.talvinix.callguard.data.handoff

data class AiUsageBillingResponse(
    val chargedCreditsTotal: Int,
    val remainingCredits: Int,
    val aiModeElapsedSeconds: Int,
    val creditsPerMinute: Int,
)
