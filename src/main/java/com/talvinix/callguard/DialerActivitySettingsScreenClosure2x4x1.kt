/*
 * Draws the AI voicemail carrier setup section of settings as one Compose column, using only the
 * values and callbacks passed to the constructor. The class keeps no state and changes nothing
 * itself. Every button hands its action back through a callback, so the caller must rebuild the
 * object with new flags to move the flow forward. The upper block shows a title, a summary, a
 * status line and a start button. A Reset button appears once setup is verified. While the setup
 * flow is open, the lower block walks through detecting the carrier, confirming it, picking one
 * from a list, and turning call forwarding on or off.
 */
package com.talvinix.callguard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

/**
 * Each instance is a snapshot for one composition: the flags choose which blocks appear, the
 * carrier values supply the text, and the function fields run only from button clicks.
 */
internal class DialerActivitySettingsScreenClosure2x4x1(
    private val showDetectedCarrierConfirmation: Boolean,
    private val hasVerifiedAiVoicemailSetup: Boolean,
    private val configuredAiVoicemailCarrierName: String,
    private val voicemailTargetNumber: String,
    private val selectedAiVoicemailCarrier: AiVoicemailCarrier?,
    private val aiVoicemailSetupStatusMessage: String?,
    private val showCarrierSetupPrimaryButton: Boolean,
    private val isDetectingAiVoicemailCarrier: Boolean,
    private val onStartAiVoicemailCarrierDetection: () -> Unit,
    private val onResetAiVoicemailCarrierSetup: () -> Unit,
    private val isAiVoicemailSetupFlowOpen: Boolean,
    private val detectedAiVoicemailCarrier: AiVoicemailCarrier?,
    private val onUseDetectedAiVoicemailCarrier: (AiVoicemailCarrier) -> Unit,
    private val onChooseAiVoicemailCarrierManually: () -> Unit,
    private val showAiVoicemailCarrierChooser: Boolean,
    private val supportedVoicemailCarriers: List<AiVoicemailCarrier>,
    private val onEnableAiVoicemailCarrierRouting: (AiVoicemailCarrier, String) -> Unit,
    private val onDisableAiVoicemailCarrierRouting: (AiVoicemailCarrier) -> Unit,
    private val onSelectAiVoicemailCarrier: (AiVoicemailCarrier) -> Unit,
) {
    /**
     * As an operator invoke, an instance is called like a composable function; the button contents
     * below use the same pattern, building a helper object and invoking it with the button's row
     * scope.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // While the detected carrier is awaiting confirmation, the title, summary, status line
            // and start button are all hidden, leaving only Reset and the flow section.
            if (!showDetectedCarrierConfirmation) {
                Text(
                    text =
                        if (hasVerifiedAiVoicemailSetup && configuredAiVoicemailCarrierName.isNotBlank()) {
                            configuredAiVoicemailCarrierName
                        } else if (hasVerifiedAiVoicemailSetup) {
                            "Carrier set up"
                        } else if (voicemailTargetNumber.isNotBlank()) {
                            "Carrier setup"
                        } else {
                            "CallGuard AI voicemail number is not configured yet."
                        },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The summary appears only before verification and falls back to generic
                // instructions when no carrier is selected.
                if (!hasVerifiedAiVoicemailSetup) {
                    Text(
                        text =
                            selectedAiVoicemailCarrier?.setupSummary(voicemailTargetNumber)
                                ?: "Use the setup flow to detect your carrier, confirm it, and finish setup.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Blank status messages are skipped; the isNullOrBlank check also lets the
                // nullable message be passed as non-null text.
                if (!hasVerifiedAiVoicemailSetup && !aiVoicemailSetupStatusMessage.isNullOrBlank()) {
                    Text(
                        text = aiVoicemailSetupStatusMessage,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The button can be visible but disabled: it stays disabled while the target
                // number is blank or detection is already running, which stops a second detection
                // from starting.
                if (showCarrierSetupPrimaryButton) {
                    Button(
                        onClick = onStartAiVoicemailCarrierDetection,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = voicemailTargetNumber.isNotBlank() && !isDetectingAiVoicemailCarrier,
                        shape = CircleShape,
                        content = { DialerActivitySettingsScreenClosure2x4x1x1x1(isDetectingAiVoicemailCarrier)(this) },
                    )
                }
            }
            // Reset does not depend on the confirmation flag, so it can appear alongside the
            // detected-carrier prompt.
            if (hasVerifiedAiVoicemailSetup) {
                FilledTonalButton(
                    onClick = onResetAiVoicemailCarrierSetup,
                    modifier = Modifier.fillMaxWidth(),
                    shape = CircleShape,
                ) {
                    Text("Reset")
                }
            }
            if (isAiVoicemailSetupFlowOpen) {
                // Detection has priority, so the confirmation prompt stays hidden until detection
                // has finished, even if both flags are true.
                if (isDetectingAiVoicemailCarrier) {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                        Text(
                            text = "Detecting carrier\u2026",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                } else if (showDetectedCarrierConfirmation) {
                    // A missing detected carrier returns from the whole invoke, so the chooser
                    // list and routing buttons are also skipped in this composition.
                    val detectedCarrier = detectedAiVoicemailCarrier ?: return
                    Text(
                        text = "${detectedCarrier.displayName} is your carrier.",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The click handler is built from the callback and the detected carrier, so
                    // accepting uses the carrier shown in the text above.
                    Button(
                        onClick = DialerActivitySettingsScreenClosure2x4x1x1x3x1(onUseDetectedAiVoicemailCarrier, detectedCarrier),
                        modifier = Modifier.fillMaxWidth(),
                        shape = CircleShape,
                        content = { DialerActivitySettingsScreenClosure2x4x1x1x4(detectedCarrier)(this) },
                    )
                    FilledTonalButton(
                        onClick = onChooseAiVoicemailCarrierManually,
                        modifier = Modifier.fillMaxWidth(),
                        shape = CircleShape,
                    ) {
                        Text("Choose Carrier Manually")
                    }
                }
                // The chooser is independent of the detection and confirmation branches and can
                // render beneath either of them; a row is marked selected by equality with the
                // selected carrier, so no row is marked when none is selected.
                if (showAiVoicemailCarrierChooser) {
                    supportedVoicemailCarriers.forEach { carrier ->
                        CarrierSelectionRow(
                            carrier = carrier,
                            selected = carrier == selectedAiVoicemailCarrier,
                            onSelectCarrier = DialerActivitySettingsScreenClosure2x4x1x1x5x1x1(onSelectAiVoicemailCarrier, carrier),
                        )
                    }
                }
                // The routing buttons need a selected carrier and a non-blank target number, and
                // stay hidden while a detected carrier awaits confirmation; the null check allows
                // the selected carrier to be passed as non-null below.
                if (!showDetectedCarrierConfirmation && selectedAiVoicemailCarrier != null && voicemailTargetNumber.isNotBlank()) {
                    // Enabling passes both the carrier and the target number, captured as they are
                    // in this composition.
                    Button(
                        onClick = DialerActivitySettingsScreenClosure2x4x1x1x6x1(onEnableAiVoicemailCarrierRouting, selectedAiVoicemailCarrier, voicemailTargetNumber),
                        modifier = Modifier.fillMaxWidth(),
                        shape = CircleShape,
                        content = { DialerActivitySettingsScreenClosure2x4x1x1x7(selectedAiVoicemailCarrier)(this) },
                    )
                    // Disabling passes only the carrier, not the target number.
                    FilledTonalButton(
                        onClick = DialerActivitySettingsScreenClosure2x4x1x1x8x1(onDisableAiVoicemailCarrierRouting, selectedAiVoicemailCarrier),
                        modifier = Modifier.fillMaxWidth(),
                        shape = CircleShape,
                    ) {
                        Text("Turn Off Call Forwarding")
                    }
                }
            }
        }
    }
}
