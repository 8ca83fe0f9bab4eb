/*
 * Answers the current call after logging an ANSWER action against the phone number in the latest
 * UI state.
 */
package com.talvinix.callguard

import androidx.compose.runtime.State
import com.talvinix.callguard.telecom.ActiveCallManager
import com.talvinix.callguard.telecom.ActiveCallUiState

internal class CallActivityOnCreateClosure2x2x1(
    private val app: CallGuardApplication,
    private val uiStateHolder: State<ActiveCallUiState>
) : () -> Unit {
    override fun invoke() {
        // The state is read when invoked, not when constructed, so the entry uses the current
        // number.
        app.container.callEventStore.updateLatestUserAction(
            phoneNumber = uiStateHolder.value.phoneNumber,
            userAction = "ANSWER"
        )
        ActiveCallManager.markUserAction("ANSWER")
        ActiveCallManager.answer()
    }
}
