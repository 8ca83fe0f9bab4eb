/*
 * Tracks whether the call UI has been visible and ends the activity after a visible call
 * disappears.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talvinix.callguard.telecom.ActiveCallUiState
import kotlinx.coroutines.CoroutineScope

internal class CallActivityOnCreateClosure2x1(
    private val activity: CallActivity,
    private val uiStateHolder: State<ActiveCallUiState>,
    private val hasSeenCall: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    // Finishes the activity once a call that was shown is no longer visible.
    override suspend fun invoke(scope: CoroutineScope) {
        // The hasSeenCall flag keeps the activity open when the state starts out invisible,
        // finishing only after a visible-to-invisible change.
        if (uiStateHolder.value.isVisible) {
            hasSeenCall.value = true
        } else if (hasSeenCall.value) {
            activity.finish()
        }
    }
}
