/*
 * Keeps one detected carrier together with a callback, and passes that carrier to the callback
 * each time it runs as a no-argument click handler.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

internal class DialerActivitySettingsScreenClosure2x4x1x1x3x1(
  private val onUseDetectedAiVoicemailCarrier: (AiVoicemailCarrier) -> Unit,
  private val detectedCarrier: AiVoicemailCarrier
) : Function0<Unit> {
  override fun invoke() {
    onUseDetectedAiVoicemailCarrier(detectedCarrier)
  }
}
