/*
 * Bundles a call's number, spam verdict and suggested decision with AI handoff settings,
 * defaulting to a live conference costing one credit to start and one per minute.
 */
package com.talvinix.callguard.data.handoff

data class AiHandoffRequest(
    val userId: String?,
    val phoneNumber: String,
    val contactName: String?,
    val spamLabel: String,
    val spamScore: Int?,
    val suggestedDecision: String,
    val aiCharacterId: String? = null,
    val handoffMode: String = AiHandoffModes.CONFERENCE_LIVE,
    val billingMode: String = "ai_minutes",
    val aiStartCreditCost: Int = 1,
    val aiCreditsPerMinute: Int = 1,
    val chargeOnlyWhenAiModeEnabled: Boolean = true,
)
