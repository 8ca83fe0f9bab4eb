/*
 * Forwards to handleAiAction with the current UI state and a false flag, reading the state when
 * tapped.
 */
package com.talvinix.callguard

import androidx.compose.runtime.State
import com.talvinix.callguard.telecom.ActiveCallUiState

internal class CallActivityOnCreateClosure2x2x3(
    private val activity: CallActivity,
    private val app: CallGuardApplication,
    private val uiStateHolder: State<ActiveCallUiState>
) : () -> Unit {
    override fun invoke() {
        activity.handleAiAction(
            app,
            uiStateHolder.value,
            false
        )
    }
}
