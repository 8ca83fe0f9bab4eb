/*
 * Renders the speaker toggle. The icon switches between volume-up and volume-off by isSpeakerOn,
 * and each tap asks for the opposite state.
 */
package com.talvinix.callguard.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talvinix.callguard.telecom.ActiveCallUiState

internal class SpeakerCallControl(
    private val uiState: ActiveCallUiState,
    private val onToggleSpeaker: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() {
        NativeCallControlButton(
            label = "Speaker",
            symbol = if (uiState.isSpeakerOn) Icons.AutoMirrored.Rounded.VolumeUp else Icons.AutoMirrored.Rounded.VolumeOff,
            enabled = uiState.isSpeakerOn,
            canUseControl = uiState.canUseSpeaker,
            onToggle = remember(onToggleSpeaker, uiState) {
                { onToggleSpeaker(!uiState.isSpeakerOn) }
            },
        )
    }
}
