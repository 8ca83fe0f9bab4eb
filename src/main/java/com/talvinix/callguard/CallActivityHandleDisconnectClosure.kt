/*
 * Runs the cleanup after a call disconnects: it records an END_CALL user action for the caller's
 * number, then, if the call was handed off, marks that handoff completed on the IO dispatcher. Any
 * exception from either step is swallowed.
 */
package com.talvinix.callguard

import com.talvinix.callguard.telecom.ActiveCallUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CallActivityHandleDisconnectClosure(
    private val uiState: ActiveCallUiState,
    private val app: CallGuardApplication
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A blank number skips only this event record; the handoff update below still runs
            // when a handoff id exists.
            if (uiState.phoneNumber.isNotBlank()) {
                // The handoff id, the "completed" status and the target number are each passed
                // only when non-blank, and as null otherwise.
                app.container.callEventStore.updateLatestUserAction(
                    uiState.phoneNumber,
                    "END_CALL",
                    uiState.handoffId.takeIf { it.isNotBlank() },
                    "completed".takeIf { uiState.handoffId.isNotBlank() },
                    uiState.telephonyTargetNumber.takeIf { it.isNotBlank() }
                )
            }
            if (uiState.handoffId.isNotBlank()) {
                withContext(Dispatchers.IO) {
                    app.container.aiHandoffRepository.updateHandoffStatus(
                        uiState.handoffId,
                        "completed",
                        "Ended from the CallGuard Android app."
                    )
                }
            }
        } catch (e: Exception) {
            // Cleanup after disconnect is best effort; failures are ignored.
        }
    }
}
