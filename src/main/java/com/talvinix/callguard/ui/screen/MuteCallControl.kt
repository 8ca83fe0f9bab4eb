/*
 * Renders the mute toggle, whose label and icon both follow isMuted. While muted it shows Unmute
 * with the MicOff icon.
 */
package com.talvinix.callguard.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talvinix.callguard.telecom.ActiveCallUiState

internal class MuteCallControl(
    private val uiState: ActiveCallUiState,
    private val onToggleMute: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() {
        NativeCallControlButton(
            label = if (uiState.isMuted) "Unmute" else "Mute",
            symbol = if (uiState.isMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
            enabled = uiState.isMuted,
            canUseControl = uiState.canToggleMute,
            onToggle = remember(onToggleMute, uiState) {
                { onToggleMute(!uiState.isMuted) }
            },
        )
    }
}
