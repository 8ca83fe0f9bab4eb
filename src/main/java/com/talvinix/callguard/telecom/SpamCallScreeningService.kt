/*
 * Screens each call the system hands to this service. Calls that are not incoming are answered
 * with a default response. For an incoming call, the service looks up the caller in contacts,
 * turns the carrier's verification status into a CarrierVerification value and passes these, with
 * two user preferences, to SpamHeuristicEngine.classify. It then logs the result as a CallEvent
 * and responds to the system according to the decision.
 */
package com.talvinix.callguard.telecom

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.Connection
import com.talvinix.callguard.CallGuardApplication
import com.talvinix.callguard.data.screening.CallEvent

class SpamCallScreeningService : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        // An empty builder sets no flags, so the call goes through unchanged.
        if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) {
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }

        val container = (application as CallGuardApplication).container
        // For a handle such as "tel:+15551234567" this gives "+15551234567"; a missing handle
        // gives an empty string.
        val phoneNumber = callDetails.handle?.schemeSpecificPart.orEmpty()
        val callerName = container.contactsRepository.lookupDisplayName(phoneNumber)
        // The caller counts as a contact only if the lookup returns a name that is not blank.
        val isInContacts = !callerName.isNullOrBlank()
        // callerNumberVerificationStatus exists only from API 30 (R). Older devices, and any
        // status value not matched below, report UNAVAILABLE.
        val verificationStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            when (callDetails.callerNumberVerificationStatus) {
                Connection.VERIFICATION_STATUS_NOT_VERIFIED -> CarrierVerification.NOT_VERIFIED
                Connection.VERIFICATION_STATUS_PASSED -> CarrierVerification.PASSED
                Connection.VERIFICATION_STATUS_FAILED -> CarrierVerification.FAILED
                else -> CarrierVerification.UNAVAILABLE
            }
        } else {
            CarrierVerification.UNAVAILABLE
        }

        val outcome = SpamHeuristicEngine.classify(
            phoneNumber = phoneNumber,
            isInContacts = isInContacts,
            verificationStatus = verificationStatus,
            autoSilenceLikelySpam = container.appPreferences.autoSilenceLikelySpam,
            aiAssistEnabled = container.appPreferences.aiAssistEnabled,
        )

        // The event is stored before the system gets a response. A blank number is saved as
        // "Unknown number", and the decision is saved by its enum name.
        container.callEventStore.append(
            CallEvent(
                timestampMillis = System.currentTimeMillis(),
                phoneNumber = phoneNumber.ifBlank { "Unknown number" },
                contactName = callerName,
                label = outcome.label,
                decision = outcome.decision.name,
                score = outcome.score,
                reasons = outcome.reasons,
                aiAssistSuggested = outcome.aiAssistSuggested,
            ),
        )

        // ALLOW sets no flags, so the call rings normally. Each other decision sets exactly one
        // response flag.
        val response = CallResponse.Builder().apply {
            when (outcome.decision) {
                CallDecision.ALLOW -> Unit
                CallDecision.SILENCE -> setSilenceCall(true)
                CallDecision.REJECT -> setRejectCall(true)
                CallDecision.BLOCK -> setDisallowCall(true)
            }
        }.build()

        respondToCall(callDetails, response)
    }
}
