/*
 * Keeps the selected carrier and passes it to the routing-disable callback each time it runs as a
 * no-argument handler.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

internal class DialerActivitySettingsScreenClosure2x4x1x1x8x1(
  private val onDisableAiVoicemailCarrierRouting: (AiVoicemailCarrier) -> Unit,
  private val selectedAiVoicemailCarrier: AiVoicemailCarrier
) : Function0<Unit> {
  override fun invoke() {
    onDisableAiVoicemailCarrierRouting(selectedAiVoicemailCarrier)
  }
}
