/*
 * Renders the keypad button, which flips a MutableState owned by the caller. Its enabled flag
 * mirrors that state's current value.
 */
package com.talvinix.callguard.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talvinix.callguard.telecom.ActiveCallUiState

internal class KeypadCallControl(
    private val uiState: ActiveCallUiState,
    private val showDialpad: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        NativeCallControlButton(
            label = "Keypad",
            symbol = Icons.Rounded.Dialpad,
            enabled = showDialpad.value,
            canUseControl = uiState.canDisconnect || uiState.isOnHold,
            onToggle = remember(showDialpad) {
                { showDialpad.value = !showDialpad.value }
            },
        )
    }
}
