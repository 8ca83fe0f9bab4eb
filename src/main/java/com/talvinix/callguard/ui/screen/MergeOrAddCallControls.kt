/*
 * Shows exactly one of two buttons, chosen by the active call state. The merge path uses
 * SymbolCallControlButton, and the add path uses NativeCallControlButton.
 */
package com.talvinix.callguard.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Merge
import androidx.compose.runtime.Composable
import com.talvinix.callguard.telecom.ActiveCallUiState

internal class MergeOrAddCallControls(
    private val uiState: ActiveCallUiState,
    private val onMergeCalls: () -> Unit,
    private val onAddCall: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // When showMergeButton is false, the add-call button appears instead, and canAddCall
        // decides whether it can be used.
        if (uiState.showMergeButton) {
            SymbolCallControlButton(
                symbol = Icons.Rounded.Merge,
                label = "Merge calls",
                enabled = uiState.canMergeCalls,
                onToggle = onMergeCalls,
            )
        } else {
            NativeCallControlButton(
                label = "Add call",
                symbol = Icons.Rounded.Add,
                canUseControl = uiState.canAddCall,
                onToggle = onAddCall,
            )
        }
    }
}
