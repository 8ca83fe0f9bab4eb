/*
 * Holds a screened call's result as an immutable value with structural equality.
 */
package com.talvinix.callguard.telecom

data class ScreeningOutcome(
    val label: String,
    val score: Int,
    val decision: CallDecision,
    val reasons: List<String>,
    val aiAssistSuggested: Boolean
)
