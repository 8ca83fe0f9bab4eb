/*
 * Keeps the selected carrier and the target number, and passes both to the routing-enable callback
 * when run as a no-argument handler.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

internal class DialerActivitySettingsScreenClosure2x4x1x1x6x1(
  private val onEnableAiVoicemailCarrierRouting: (AiVoicemailCarrier, String) -> Unit,
  private val selectedAiVoicemailCarrier: AiVoicemailCarrier,
  private val voicemailTargetNumber: String
) : Function0<Unit> {
  override fun invoke() {
    // The number is forwarded exactly as captured, with no checks here.
    onEnableAiVoicemailCarrierRouting(selectedAiVoicemailCarrier, voicemailTargetNumber)
  }
}
