/*
 * Finishes AI voicemail setup for a chosen carrier. It needs a non-blank routing target number
 * from the account snapshot. With one, it resets the setup flow's UI state, saves the carrier as
 * verified in app preferences and hands the carrier's busy-forwarding dial code to the activity.
 * Without one, it only sets an error status and changes nothing else.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

/** Saves the chosen carrier and dials its busy-forwarding code to the AI voicemail number. */
internal class DialerActivityOnCreateCompleteAiVoicemailCarrierSetupClosure1x1(
    private val app: CallGuardApplication,
    private val activity: DialerActivity,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
    private val aiVoicemailSetupStatusMessage: MutableState<String?>,
    private val selectedAiVoicemailCarrierId: MutableState<String>,
    private val aiVoicemailCarrierVerified: MutableState<Boolean>,
    private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
    private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
    private val detectedAiVoicemailCarrierId: MutableState<String?>,
    private val awaitingAiVoicemailSetupResult: MutableState<Boolean>,
    private val showAiVoicemailSetupResultDialog: MutableState<Boolean>,
    private val defaultDialerRoleGranted: MutableState<Boolean>,
    private val callPhonePermissionGranted: MutableState<Boolean>,
) : (AiVoicemailCarrier) -> Unit {
    override fun invoke(carrier: AiVoicemailCarrier) {
        // takeIf turns a blank number into null, so the check below covers a missing snapshot,
        // missing routing and blank text alike.
        val targetNumber = accountSnapshot.value?.voicemailRouting?.targetNumber?.takeIf { it.isNotBlank() }
        if (targetNumber.isNullOrBlank()) {
            aiVoicemailSetupStatusMessage.value = "CallGuard AI voicemail number is not configured yet."
            return
        }

        selectedAiVoicemailCarrierId.value = carrier.id
        aiVoicemailCarrierVerified.value = true
        isAiVoicemailSetupFlowOpen.value = false
        showAiVoicemailCarrierChooser.value = false
        detectedAiVoicemailCarrierId.value = null
        awaitingAiVoicemailSetupResult.value = false
        showAiVoicemailSetupResultDialog.value = false
        aiVoicemailSetupStatusMessage.value = null
        // Also written to app preferences, not just the in-memory state held here.
        app.container.appPreferences.aiVoicemailCarrierId = carrier.id
        app.container.appPreferences.aiVoicemailCarrierVerified = true
        // The second argument is true only when both the default dialer role and CALL_PHONE are
        // granted; how it is used is decided inside openDialCode.
        activity.openDialCode(
            carrier.buildEnableBusyForwardingCode(targetNumber),
            defaultDialerRoleGranted.value && callPhonePermissionGranted.value,
        )
    }
}
