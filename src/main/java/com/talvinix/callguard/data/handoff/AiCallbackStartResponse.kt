/*
 * Result of starting an AI callback from an earlier handoff, including the remaining credits.
 */
package com.talvinix.callguard.data.handoff

data class AiCallbackStartResponse(
    val sourceHandoffId: String,
    val callbackHandoffId: String,
    val status: String,
    val statusDetail: String?,
    val message: String,
    val remainingCredits: Int
)
