/*
 * Holds an AI handoff's outcome: status and message, remaining credits, plus optional metering
 * session, telephony target, provider, character and mode.
 */
package com.talvinix.callguard.data.handoff

data class AiHandoffResponse(
    val handoffId: String,
    val status: String,
    val statusDetail: String?,
    val message: String,
    val remainingCredits: Int,
    val meteringSessionId: String?,
    val telephonyTargetNumber: String?,
    val provider: String?,
    val aiCharacterId: String?,
    val aiCharacterName: String?,
    val handoffMode: String?,
)
