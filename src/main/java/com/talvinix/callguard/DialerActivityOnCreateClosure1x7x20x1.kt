/*
 * Forwards a carrier straight to the setup-completion function and wraps it in a handler object
 * with the same signature.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

internal class DialerActivityOnCreateClosure1x7x20x1(
    private val completeAiVoicemailCarrierSetup: (AiVoicemailCarrier) -> Unit,
) : (AiVoicemailCarrier) -> Unit {
    override fun invoke(carrier: AiVoicemailCarrier) {
        completeAiVoicemailCarrierSetup(carrier)
    }
}
