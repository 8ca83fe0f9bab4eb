/*
 * Draws one lazy list item: a card styled by the current CallGuardLook that wraps the AI voicemail
 * carrier setup content. The look supplies the card's shape tint, elevations and optional outline.
 * Every setup flag, text and callback passes unchanged, in constructor order, to
 * DialerActivitySettingsScreenClosure2x4x1, whose result is called as the card's content. The
 * values are fixed at construction, so showing new setup state needs a new instance.
 */
package com.talvinix.callguard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier
import com.talvinix.callguard.ui.looks.CallGuardLook

/**
 * Holds the look plus the voicemail setup state and callbacks captured for one list item.
 */
internal class DialerActivitySettingsScreenClosure2x4(
    private val look: CallGuardLook,
    private val showDetectedCarrierConfirmation: Boolean,
    private val hasVerifiedAiVoicemailSetup: Boolean,
    private val configuredAiVoicemailCarrierName: String,
    private val voicemailTargetNumber: String,
    private val selectedAiVoicemailCarrier: AiVoicemailCarrier?,
    private val aiVoicemailSetupStatusMessage: String,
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
     * Builds the card each time the item composes, reading theme colors and shapes from
     * MaterialTheme.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The surface color is the theme surface at the look's alpha, so a cardSurfaceAlpha of 0.9
        // gives a 90% opaque card.
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface.copy(alpha = look.cardSurfaceAlpha),
            tonalElevation = look.cardTonalElevation,
            shadowElevation = look.cardShadowElevation,
            // The card only gets an outline when the look asks for one.
            border = if (look.cardBorderAlpha > 0f) {
                // A 1 dp outline in the theme outline color, faded by the same alpha that enabled
                // it; for example, 0.3 gives a faint edge.
                BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = look.cardBorderAlpha))
            } else {
                // A zero or negative cardBorderAlpha leaves the card without an outline.
                null
            },
            content = { DialerActivitySettingsScreenClosure2x4x1(
                showDetectedCarrierConfirmation,
                hasVerifiedAiVoicemailSetup,
                configuredAiVoicemailCarrierName,
                voicemailTargetNumber,
                selectedAiVoicemailCarrier,
                aiVoicemailSetupStatusMessage,
                showCarrierSetupPrimaryButton,
                isDetectingAiVoicemailCarrier,
                onStartAiVoicemailCarrierDetection,
                onResetAiVoicemailCarrierSetup,
                isAiVoicemailSetupFlowOpen,
                detectedAiVoicemailCarrier,
                onUseDetectedAiVoicemailCarrier,
                onChooseAiVoicemailCarrierManually,
                showAiVoicemailCarrierChooser,
                supportedVoicemailCarriers,
                onEnableAiVoicemailCarrierRouting,
                onDisableAiVoicemailCarrierRouting,
                onSelectAiVoicemailCarrier,
            )() },
        )
    }
}
