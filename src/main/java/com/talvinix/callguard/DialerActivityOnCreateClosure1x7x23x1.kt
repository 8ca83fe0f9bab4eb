package com.talvinix.callguard

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

internal class DialerActivityOnCreateClosure1x7x23x1(
    private val completeAiVoicemailCarrierSetup: (AiVoicemailCarrier) -> Unit,
) : (AiVoicemailCarrier, String) -> Unit {
    // The target number is not used; setup completes with the carrier alone.
    override fun invoke(carrier: AiVoicemailCarrier, targetNumber: String) {
        completeAiVoicemailCarrierSetup(carrier)
    }
}
