/*
 * Runs the whole "hand this call to AI" flow as a suspend function object. It first refreshes the
 * account and credits on the IO dispatcher, and stops with a message if fewer than one credit
 * remains. Otherwise it answers a ringing call, mutes it (silently in background mode), asks the
 * backend for a handoff and stores the result in the credit repository, call event store and
 * ActiveCallManager. It then starts command polling and dials the AI line. Failures undo silent
 * audio, record a failed action and show a message, and the finally block clears the
 * handoff-in-progress flag on every exit.
 */
package com.talvinix.callguard

import android.widget.Toast
import com.talvinix.callguard.telecom.ActiveCallManager
import com.talvinix.callguard.telecom.ActiveCallUiState
import com.talvinix.callguard.telecom.SilentAiCallAudioController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * backgroundAfterStart picks silent "send to AI" mode, which mutes, forces silence and returns to
 * the dialer, over foreground "answer with AI" mode.
 */
internal class CallActivityLaunchAiHandleFlowClosure(
    private val app: CallGuardApplication,
    private val activity: CallActivity,
    private val backgroundAfterStart: Boolean,
    private val uiState: ActiveCallUiState,
    private val userId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Refresh the account and credit balance before deciding whether AI mode can start.
            val token = app.container.authRepository.getSessionToken()
            // With no session token the refresh is skipped and the check below uses whatever
            // credit balance is already cached.
            if (token != null) {
                val snapshot = withContext(Dispatchers.IO, CallActivityLaunchAiHandleFlowSnapshotClosure1x1x1(app, token))
                app.container.authRepository.updateUser(snapshot.user)
                app.container.creditRepository.setCredits(snapshot.creditBalance)
            }

            // A balance of 0 shows the message and returns; the finally block still calls
            // setHandoffInProgress(false) although the flag was never set true.
            if (app.container.creditRepository.getCredits() < 1) {
                val insufficientCreditsMessage = "Not enough credits to start AI mode. Add credits on the website."
                ActiveCallManager.setHandoffStatus(insufficientCreditsMessage)
                Toast.makeText(
                    activity,
                    insufficientCreditsMessage,
                    Toast.LENGTH_LONG,
                ).show()
                return
            }

            // The same label goes to ActiveCallManager and the event store; the catch block
            // records it with a _FAILED suffix instead.
            val actionLabel = if (backgroundAfterStart) "SEND_TO_AI" else "ANSWER_WITH_AI"
            ActiveCallManager.markUserAction(actionLabel)
            // This is set before any later suspending step, so the finally block resets it on
            // success, early return or exception.
            ActiveCallManager.setHandoffInProgress(true)
            if (backgroundAfterStart) {
                activity.prepareSilentAiAudioMode()
            }

            // Only a call that can still be answered is answered here, and the flow waits on the
            // activity before muting and requesting the handoff.
            if (uiState.canAnswer) {
                ActiveCallManager.answer()
                ActiveCallManager.setHandoffStatus("Answering first, then preparing the AI conference…")
                activity.waitForAnsweredCall()
            }

            // Silent mode mutes without replacing the status text, requests a quiet audio route
            // and enforces silence; foreground mode only mutes.
            if (backgroundAfterStart) {
                activity.autoMuteForAiMode(setHandoffStatusMessage = false)
                ActiveCallManager.requestQuietRouteForSilentAi()
                SilentAiCallAudioController.enforceSilence(activity)
            } else {
                activity.autoMuteForAiMode()
            }
            ActiveCallManager.setHandoffStatus("Requesting backend telephony handoff…")
            val response = withContext(
                Dispatchers.IO,
                CallActivityLaunchAiHandleFlowResponseClosure1x1(app, userId, uiState),
            )
            // The server's remaining-credit count replaces the locally refreshed balance.
            app.container.creditRepository.setCredits(response.remainingCredits)
            app.container.callEventStore.updateLatestUserAction(
                phoneNumber = uiState.phoneNumber,
                userAction = actionLabel,
                handoffId = response.handoffId,
                handoffStatus = response.status,
                telephonyTargetNumber = response.telephonyTargetNumber,
            )
            // statusDetail is shown in preference to the bare status when the backend supplies it.
            ActiveCallManager.setHandoffResult(
                handoffId = response.handoffId,
                handoffStatus = response.statusDetail ?: response.status,
                meteringSessionId = response.meteringSessionId,
                telephonyTargetNumber = response.telephonyTargetNumber,
                telephonyProvider = response.provider,
            )

            // Polling starts before the activity returns to the dialer in silent mode.
            activity.startCommandPolling(app, response.handoffId)

            if (backgroundAfterStart) {
                activity.returnToDialerInSilentAiMode()
            }

            val targetNumber = response.telephonyTargetNumber
            // Without a target number nothing is dialed; e.g. status "queued" with 4 credits and
            // no statusDetail reads "AI handoff queued (queued). Remaining credits: 4".
            if (targetNumber.isNullOrBlank()) {
                ActiveCallManager.setHandoffStatus(
                    response.statusDetail
                        ?: "AI handoff queued (${response.status}). Remaining credits: ${response.remainingCredits}",
                )
            } else {
                // If the AI line is dialed, the flow waits for the automatic merge; otherwise the
                // status asks the user to tap Call AI line.
                val callStarted = activity.startAiConferenceCallWhenReady(targetNumber)
                if (callStarted) {
                    activity.waitForAutoMergeAfterAiDial()
                } else {
                    ActiveCallManager.setHandoffStatus(
                        "The call is connected, but your phone is not ready to add the AI line yet. If it does not start automatically, tap Call AI line once the call is fully active.",
                    )
                }
            }

            Toast.makeText(
                activity,
                response.message,
                Toast.LENGTH_LONG,
            ).show()
        } catch (error: Exception) {
            // Any exception thrown in the try block lands here, so the silent-audio setup is
            // undone before the failure is recorded.
            if (backgroundAfterStart) {
                activity.restoreSilentAiAudioMode()
                ActiveCallManager.deactivateSilentAiMode()
            }
            app.container.callEventStore.updateLatestUserAction(
                phoneNumber = uiState.phoneNumber,
                userAction = if (backgroundAfterStart) "SEND_TO_AI_FAILED" else "ANSWER_WITH_AI_FAILED",
                handoffStatus = "failed",
            )
            // A null exception message becomes "unknown error".
            val handoffMessage = error.message ?: "unknown error"
            // Credit-related failures get the same message as the local credit check.
            val displayMessage = when {
                // A case-insensitive match, e.g. "Insufficient Credits" gets the local credit
                // text, while "timeout" becomes "AI handoff failed: timeout".
                handoffMessage.contains("credit", ignoreCase = true) -> "Not enough credits to start AI mode. Add credits on the website."
                else -> "AI handoff failed: $handoffMessage"
            }
            ActiveCallManager.setHandoffStatus(displayMessage)
            Toast.makeText(
                activity,
                displayMessage,
                Toast.LENGTH_LONG,
            ).show()
        } finally {
            ActiveCallManager.setHandoffInProgress(false)
        }
    }
}
