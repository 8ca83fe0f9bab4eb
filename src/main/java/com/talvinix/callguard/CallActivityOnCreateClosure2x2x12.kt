/*
 * Opens the add-call screen when the current UI state allows another call, and otherwise shows a
 * long toast.
 */
package com.talvinix.callguard

import android.widget.Toast
import androidx.compose.runtime.State
import com.talvinix.callguard.telecom.ActiveCallUiState

internal class CallActivityOnCreateClosure2x2x12(
    private val activity: CallActivity,
    private val uiStateHolder: State<ActiveCallUiState>
) : () -> Unit {
    override fun invoke() {
        // canAddCall is read from the latest state at tap time, so a stale value cannot open the
        // screen.
        if (!uiStateHolder.value.canAddCall) {
            Toast.makeText(
                activity,
                "Your phone can't add another call right now.",
                Toast.LENGTH_LONG
            ).show()
        } else {
            activity.openAddCallScreen()
        }
    }
}
