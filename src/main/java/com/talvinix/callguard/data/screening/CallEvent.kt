/*
 * Immutable record of one screened call, holding the screening verdict plus any user action or
 * handoff details added later.
 */
package com.talvinix.callguard.data.screening

data class CallEvent(
    val timestampMillis: Long,
    val phoneNumber: String,
    val contactName: String?,
    val label: String,
    val decision: String,
    val score: Int,
    val reasons: List<String>,
    val aiAssistSuggested: Boolean,
    val userAction: String? = null,
    val handoffId: String? = null,
    val handoffStatus: String? = null,
    val telephonyTargetNumber: String? = null,
)
