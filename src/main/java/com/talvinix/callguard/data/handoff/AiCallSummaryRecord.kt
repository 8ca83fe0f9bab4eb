/*
 * Immutable snapshot of one AI-handled call, covering the caller, the transcript and any detected
 * callback candidate.
 */
package com.talvinix.callguard.data.handoff

/**
 * Nullable fields may be absent, and timestamps stay as plain strings.
 */
data class AiCallSummaryRecord(
    val handoffId: String,
    val phoneNumber: String,
    val contactName: String?,
    val spamLabel: String,
    val status: String,
    val transcriptSummary: String?,
    val transcriptText: String?,
    val callbackCandidateNumber: String?,
    val callbackCandidateStatus: String?,
    val callbackCandidateDetectedAt: String?,
    val updatedAt: String
)
