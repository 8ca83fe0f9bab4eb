/*
 * Handles picking a voicemail carrier. It resets verification, keeps the setup flow and carrier
 * chooser open, and asks the user to confirm. The selected and detected carrier ids both become
 * the picked carrier's id. The selection and a cleared verified flag are written to app
 * preferences.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

internal class DialerActivityOnCreateClosure1x7x18(
    private val app: CallGuardApplication,
    private val selectedAiVoicemailCarrierId: MutableState<String>,
    private val aiVoicemailCarrierVerified: MutableState<Boolean>,
    private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
    private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
    private val detectedAiVoicemailCarrierId: MutableState<String?>,
    private val aiVoicemailSetupStatusMessage: MutableState<String?>,
) : (AiVoicemailCarrier) -> Unit {
    override fun invoke(carrier: AiVoicemailCarrier) {
        selectedAiVoicemailCarrierId.value = carrier.id
        // A new pick stays unverified until it is confirmed, even if the same carrier was verified
        // before.
        aiVoicemailCarrierVerified.value = false
        isAiVoicemailSetupFlowOpen.value = true
        showAiVoicemailCarrierChooser.value = true
        detectedAiVoicemailCarrierId.value = carrier.id
        aiVoicemailSetupStatusMessage.value = "${carrier.displayName} selected. Tap confirm to continue."
        app.container.appPreferences.aiVoicemailCarrierId = carrier.id
        app.container.appPreferences.aiVoicemailCarrierVerified = false
    }
}
