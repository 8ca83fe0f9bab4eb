/*
 * Renders the Bluetooth audio button. It is marked enabled only while the current audio route is
 * the Bluetooth route, and canUseBluetooth feeds canUseControl.
 */
package com.talvinix.callguard.ui.screen

import android.telecom.CallAudioState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.runtime.Composable
import com.talvinix.callguard.telecom.ActiveCallUiState

internal class BluetoothCallControl(
    private val uiState: ActiveCallUiState,
    private val onBluetoothClick: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        NativeCallControlButton(
            label = "Bluetooth",
            symbol = Icons.Rounded.Bluetooth,
            enabled = uiState.currentAudioRoute == CallAudioState.ROUTE_BLUETOOTH,
            canUseControl = uiState.canUseBluetooth,
            onToggle = onBluetoothClick,
        )
    }
}
