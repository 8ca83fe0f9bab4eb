/*
 * Runs the AI voicemail handoff for the current call. If a session token exists, it first
 * refreshes the stored user and credit balance on the IO dispatcher. It stops when fewer than one
 * credit remains, and otherwise requests a handoff on IO. It records the response in both the call
 * event store and ActiveCallManager. A returned forwarding number makes it turn off the return
 * notification and call-UI relaunch and then reject the call; otherwise it only shows the status.
 * Errors other than cancellation are logged as a failed action.
 */
package com.talvinix.callguard

import android.widget.Toast
import com.talvinix.callguard.telecom.ActiveCallManager
import com.talvinix.callguard.telecom.ActiveCallNotificationManager
import com.talvinix.callguard.telecom.ActiveCallUiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implements the suspend function type so it can be handed over as a coroutine block; the scope
 * argument is never read.
 */
internal class CallActivityLaunchAiVoicemailFlowClosure(
    private val app: CallGuardApplication,
    private val activity: CallActivity,
    private val uiState: ActiveCallUiState,
    private val userId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val sessionToken = app.container.authRepository.getSessionToken()
            // With no token the refresh is skipped, and the credit check below uses whatever
            // balance is already stored locally.
            if (sessionToken != null) {
                val account =
                    withContext(
                        Dispatchers.IO,
                        CallActivityLaunchAiVoicemailFlowSnapshotClosure1x1x1(app, sessionToken)
                    )
                app.container.authRepository.updateUser(account.user)
                app.container.creditRepository.setCredits(account.creditBalance)
            }

            // A balance of 0 returns here before the handoff is marked in progress; the finally
            // block still clears that flag.
            if (app.container.creditRepository.getCredits() < 1) {
                val message = "Not enough credits to start AI voicemail. Add credits on the website."
                ActiveCallManager.setHandoffStatus(message)
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                return
            }

            // The action and in-progress flag are set before the network request, so the UI
            // reflects the attempt while it waits.
            ActiveCallManager.markUserAction("SEND_TO_AI_VOICEMAIL")
            ActiveCallManager.setHandoffInProgress(true)
            ActiveCallManager.setHandoffStatus(
                "Preparing AI voicemail…"
            )
            val response =
                withContext(
                    Dispatchers.IO,
                    CallActivityLaunchAiVoicemailFlowResponseClosure1x1(app, userId, uiState)
                )
            // The server's remaining credits replace the local balance, so a later attempt checks
            // against the deducted amount.
            app.container.creditRepository.setCredits(response.remainingCredits)
            app.container.callEventStore.updateLatestUserAction(
                phoneNumber = uiState.phoneNumber,
                userAction = "SEND_TO_AI_VOICEMAIL",
                handoffId = response.handoffId,
                handoffStatus = response.status,
                telephonyTargetNumber = response.telephonyTargetNumber
            )
            // The event store gets the raw status, while ActiveCallManager prefers statusDetail
            // and falls back to status only when detail is null.
            ActiveCallManager.setHandoffResult(
                handoffId = response.handoffId,
                handoffStatus = response.statusDetail ?: response.status,
                meteringSessionId = response.meteringSessionId,
                telephonyTargetNumber = response.telephonyTargetNumber,
                telephonyProvider = response.provider
            )
            // A forwarding target means the call is rejected so the carrier can forward it.
            if (!response.telephonyTargetNumber.isNullOrBlank()) {
                // Every suppression flag is raised before reject() runs, so none of them is still
                // unset while the call is being rejected.
                activity.suppressReturnNotification = true
                ActiveCallNotificationManager.cancel(activity)
                ActiveCallManager.setReturnToCallNotificationSuppressed(true)
                ActiveCallManager.setCallUiLaunchSuppressed(true)
                ActiveCallManager.setHandoffStatus(
                    "Rejecting this call so your carrier can forward it to AI voicemail…"
                )
                ActiveCallManager.reject()
                Toast.makeText(activity, response.message, Toast.LENGTH_LONG).show()
                return
            }

            // Without a forwarding number the call is left as it is, and only a status message is
            // shown.
            val statusDetail = response.statusDetail ?: "AI voicemail isn't configured yet on the backend."
            ActiveCallManager.setHandoffStatus(
                statusDetail
            )
            Toast.makeText(activity, statusDetail, Toast.LENGTH_LONG).show()
        } catch (error: CancellationException) {
            // CancellationException is itself an Exception, so this catch has to come first;
            // otherwise cancelling would be logged and shown as a failed handoff.
            throw error
        } catch (error: Exception) {
            // The failure entry carries no handoffId because no response was received.
            app.container.callEventStore.updateLatestUserAction(
                phoneNumber = uiState.phoneNumber,
                userAction = "SEND_TO_AI_VOICEMAIL_FAILED",
                handoffStatus = "failed"
            )
            val message = error.message ?: "unknown error"
            // Credit-related failures are shown as the standard low-credit message.
            val visibleError = if (message.contains("credit", ignoreCase = true)) {
                "Not enough credits to start AI voicemail. Add credits on the website."
            } else {
                "AI voicemail failed: $message"
            }
            ActiveCallManager.setHandoffStatus(visibleError)
            Toast.makeText(activity, visibleError, Toast.LENGTH_LONG).show()
        } finally {
            // Runs on every exit, including both early returns and rethrown cancellation, so the
            // in-progress flag is never left set.
            ActiveCallManager.setHandoffInProgress(false)
        }
    }
}
