/*
 * Scores an incoming number by adding points for risk signals and turns the total into a label, a
 * decision and an optional AI-assist flag. Known contacts return right away with a score of 0 and
 * ALLOW. Otherwise, the number's length, some repeated-digit or sequential patterns and a failed
 * carrier check each add points. A score of 60 or more counts as likely spam; it is silenced only
 * when autoSilenceLikelySpam is true.
 */
package com.talvinix.callguard.telecom

object SpamHeuristicEngine {
    fun classify(
        phoneNumber: String,
        isInContacts: Boolean,
        verificationStatus: CarrierVerification,
        autoSilenceLikelySpam: Boolean,
        aiAssistEnabled: Boolean,
    ): ScreeningOutcome {
        if (isInContacts) {
            return ScreeningOutcome(
                label = "Known contact",
                score = 0,
                decision = CallDecision.ALLOW,
                reasons = listOf("Matched an entry in the user's contacts."),
                aiAssistSuggested = false,
            )
        }

        val reasons = mutableListOf<String>()
        var score = 0

        // The length counts every character, including '+'. Any number that is not flagged as
        // short still adds a base 15.
        if (phoneNumber.isBlank() || phoneNumber.length < 10) {
            score += 40
            reasons += "Caller number is short or malformed."
        } else {
            score += 15
        }

        val suspiciousPatterns = listOf("0000", "1234", "9999", "1111")
        // For example, "555000012" scores 40 for its length plus 20 for containing "0000", which
        // makes 60.
        if (suspiciousPatterns.any { phoneNumber.contains(it) }) {
            score += 20
            reasons += "Caller number matches a suspicious pattern."
        }

        when (verificationStatus) {
            CarrierVerification.PASSED -> reasons += "Carrier verification passed."
            CarrierVerification.NOT_VERIFIED -> reasons += "Carrier could not verify the number."
            CarrierVerification.FAILED -> {
                // With the base 15, a failed check alone reaches 60, so any well-formed number
                // whose carrier check fails is labeled likely spam.
                score += 45
                reasons += "Carrier verification failed."
            }
            CarrierVerification.UNAVAILABLE -> {
                reasons += "Carrier verification unavailable on this device/API level."
            }
        }

        // For example, "5551234567" with a PASSED check scores 15 + 20 = 35, which gives "Unknown
        // caller".
        val label = when {
            score >= 60 -> "Likely spam"
            score >= 30 -> "Unknown caller"
            else -> "Low-risk unknown caller"
        }
        // Only ALLOW or SILENCE is produced here, and silencing also needs the user preference.
        val decision = when {
            score >= 60 && autoSilenceLikelySpam -> CallDecision.SILENCE
            else -> CallDecision.ALLOW
        }
        // This uses the same 60 cut-off as the "Likely spam" label.
        val aiAssistSuggested = aiAssistEnabled && score >= 60
        if (aiAssistSuggested) {
            reasons += "AI handling is enabled, but still a placeholder in this MVP."
        }

        if (reasons.isEmpty()) {
            reasons += "No strong spam signals were detected."
        }

        return ScreeningOutcome(
            label = label,
            score = score,
            decision = decision,
            reasons = reasons,
            aiAssistSuggested = aiAssistSuggested,
        )
    }
}
