/*
 * Handles taps on the callback notification's action buttons. It reads the handoff id from the
 * broadcast and calls goAsync so work can continue after onReceive returns. It then runs the
 * repository call on the IO dispatcher inside a coroutine. Starting a callback stores the returned
 * remaining credits, clears the notified flag and replaces the notification with a status.
 * Ignoring clears the flag and removes the notification. Any exception becomes a failure status,
 * and the pending result is always finished.
 */
package com.talvinix.callguard.telecom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.talvinix.callguard.CallGuardApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallbackNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        val appContext = context.applicationContext
        // The repositories come from this application's container, so any other application class
        // ends the broadcast with no work.
        val app = appContext as? CallGuardApplication ?: return
        val handoffId = intent.getStringExtra(CallbackNotificationManager.EXTRA_HANDOFF_ID).orEmpty().trim()
        // A missing or whitespace-only extra turns blank after orEmpty and trim, so the broadcast
        // is dropped before goAsync is ever called.
        if (handoffId.isBlank()) {
            return
        }

        // Once goAsync is taken, finish must be called exactly once, which the finally block
        // guarantees on success, failure and unknown actions.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // An action matching neither constant does no work and only reaches the finally
                // block.
                when (intent.action) {
                    CallbackNotificationManager.ACTION_START_AI_CALLBACK -> {
                        val result = withContext(Dispatchers.IO) {
                            app.container.aiHandoffRepository.startAiCallback(
                                handoffId = handoffId,
                                aiCharacterId = app.container.appPreferences.selectedAiCharacterId
                            )
                        }
                        app.container.creditRepository.setCredits(result.remainingCredits)
                        app.container.appPreferences.clearCallbackCandidateNotified(handoffId)
                        // The status uses the same notification id as the candidate, so it
                        // replaces that notification; statusDetail is shown when present,
                        // otherwise message.
                        CallbackNotificationManager.showStatus(
                            context = context,
                            handoffId = handoffId,
                            title = "AI callback started",
                            message = result.statusDetail ?: result.message
                        )
                    }

                    CallbackNotificationManager.ACTION_IGNORE_AI_CALLBACK -> {
                        withContext(Dispatchers.IO) {
                            app.container.aiHandoffRepository.ignoreCallbackCandidate(handoffId)
                        }
                        app.container.appPreferences.clearCallbackCandidateNotified(handoffId)
                        CallbackNotificationManager.cancel(context, handoffId)
                    }
                }
            } catch (error: Exception) {
                Log.e(TAG, "Callback notification action failed for handoff=$handoffId: ${error.message}", error)
                CallbackNotificationManager.showStatus(
                    context = context,
                    handoffId = handoffId,
                    title = "AI callback failed",
                    message = error.message ?: "Unable to complete that callback action right now."
                )
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val TAG = "CallGuardCallback"
    }
}
