/*
 * Ties one carrier to a selection callback, so each no-argument invocation reports that same
 * carrier as the user's choice.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

internal class DialerActivitySettingsScreenClosure2x4x1x1x5x1x1(
  private val onSelectAiVoicemailCarrier: (AiVoicemailCarrier) -> Unit,
  private val carrier: AiVoicemailCarrier
) : Function0<Unit> {
  override fun invoke() {
    onSelectAiVoicemailCarrier(carrier)
  }
}
