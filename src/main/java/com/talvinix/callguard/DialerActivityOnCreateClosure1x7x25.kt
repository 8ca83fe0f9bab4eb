/*
 * Applies the result of the voicemail setup dialog. It closes the dialog, records whether setup
 * was verified in Compose state and app preferences, and sets a matching status message.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

internal class DialerActivityOnCreateClosure1x7x25(
    private val app: CallGuardApplication,
    private val showAiVoicemailSetupResultDialog: MutableState<Boolean>,
    private val aiVoicemailCarrierVerified: MutableState<Boolean>,
    private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
    private val selectedAiVoicemailCarrierId: MutableState<String>,
    private val aiVoicemailSetupStatusMessage: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(verified: Boolean) {
        showAiVoicemailSetupResultDialog.value = false
        aiVoicemailCarrierVerified.value = verified
        // The setup flow stays open only after a failed check, so the user can choose a carrier
        // again.
        isAiVoicemailSetupFlowOpen.value = !verified
        aiVoicemailSetupStatusMessage.value = if (verified) {
            // If the selected id does not map to a known carrier, fromId returns null and the
            // generic completion message is used.
            AiVoicemailCarrier.fromId(selectedAiVoicemailCarrierId.value)?.let { carrier ->
                "${carrier.displayName} is set up for Ignore with AI."
            } ?: "Carrier setup complete."
        } else {
            "That setup didn't look right. Choose a carrier and try again."
        }
        app.container.appPreferences.aiVoicemailCarrierVerified = verified
    }
}
