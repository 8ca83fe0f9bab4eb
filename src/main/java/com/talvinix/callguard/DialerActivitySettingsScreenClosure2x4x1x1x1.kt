/*
 * Shows a button label inside a row slot: "Detecting carrier…" while carrier detection is running,
 * otherwise a prompt to set up a carrier.
 */
package com.talvinix.callguard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DialerActivitySettingsScreenClosure2x4x1x1x1(
    private val isDetectingAiVoicemailCarrier: Boolean
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    Text(text = if (isDetectingAiVoicemailCarrier) "Detecting carrier…" else "Set up carrier")
  }
}
