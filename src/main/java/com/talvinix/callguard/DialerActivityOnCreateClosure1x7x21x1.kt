/*
 * Reopens the voicemail setup flow with the carrier chooser showing and an instruction message.
 * The selected carrier, the verification state and the stored preferences are left unchanged.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateClosure1x7x21x1(
    private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
    private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
    private val aiVoicemailSetupStatusMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        isAiVoicemailSetupFlowOpen.value = true
        showAiVoicemailCarrierChooser.value = true
        aiVoicemailSetupStatusMessage.value = "Choose your carrier, then tap confirm."
    }
}
