/*
 * Holds one callback candidate's identifiers, numbers, optional contact and summary, spam label
 * and timestamps as an immutable value.
 */
package com.talvinix.callguard.data.handoff

data class CallbackCandidateRecord(
    val handoffId: String,
    val callbackNumber: String,
    val contactName: String?,
    val originalPhoneNumber: String,
    val spamLabel: String,
    val transcriptSummary: String?,
    val callbackCandidateDetectedAt: String?,
    val updatedAt: String
)
