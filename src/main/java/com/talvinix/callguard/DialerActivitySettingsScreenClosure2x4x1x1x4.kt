/*
 * Shows a confirmation label built from the detected carrier's displayName. The carrier is fixed
 * when the object is created, so a different carrier needs a new instance.
 */
package com.talvinix.callguard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

internal class DialerActivitySettingsScreenClosure2x4x1x1x4(
  private val detectedCarrier: AiVoicemailCarrier
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    Text(text = "Confirm ${detectedCarrier.displayName}")
  }
}
