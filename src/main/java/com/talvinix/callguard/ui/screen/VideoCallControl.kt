/*
 * Renders the video-call button from the active call state. isVideoCall feeds its enabled flag,
 * canVideoCall feeds canUseControl, and a tap calls onVideoCall with no arguments.
 */
package com.talvinix.callguard.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.runtime.Composable
import com.talvinix.callguard.telecom.ActiveCallUiState

internal class VideoCallControl(
    private val uiState: ActiveCallUiState,
    private val onVideoCall: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        NativeCallControlButton(
            label = "Video call",
            symbol = Icons.Rounded.Videocam,
            enabled = uiState.isVideoCall,
            canUseControl = uiState.canVideoCall,
            onToggle = onVideoCall,
        )
    }
}
