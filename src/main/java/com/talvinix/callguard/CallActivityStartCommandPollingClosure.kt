/*
 * Runs the remote-command loop that startCommandPolling launches in the activity's lifecycleScope.
 * Each round fetches the handoff's pending commands on the IO dispatcher and handles them one at a
 * time: send_dtmf plays its tones through the activity, hang_up_call disconnects every call, and
 * any other type is only logged. Each command's outcome is sent through blocks run on the IO
 * dispatcher, and then the loop waits 1 s. Errors are caught per command and per round, so only
 * cancellation of the launching job stops the loop.
 */
package com.talvinix.callguard

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Implements a suspend (CoroutineScope) -> Unit so it can be passed straight to launch as its
 * block; activity supplies DTMF playback and app supplies the container's repository.
 */
internal class CallActivityStartCommandPollingClosure(
    private val handoffId: String,
    private val activity: CallActivity,
    private val app: CallGuardApplication,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // After the job is cancelled this turns false, and the delay at the end of a round also
        // throws, so the loop cannot start another round.
        while (scope.isActive) {
            try {
                // Fetch pending commands for this handoff
                val commands = withContext(Dispatchers.IO) {
                    app.container.aiHandoffRepository.fetchPendingCommands(handoffId)
                }

                if (commands.isNotEmpty()) {
                    Log.i(CallActivity.REMOTE_TAG, "Fetched ${commands.size} pending command(s) for handoff=$handoffId")
                }

                // Execute each command
                for (command in commands) {
                    try {
                        val commandType = command.type
                        val payload = command.payload

                        // Logged before anything runs, so the log shows the routing in place when
                        // the command was picked up.
                        val routeSnapshot = com.talvinix.callguard.telecom.ActiveCallManager.describeDtmfRouting()
                        Log.i(
                            CallActivity.REMOTE_TAG,
                            "Processing command handoff=$handoffId id=${command.commandId} type=$commandType payload=$payload route=$routeSnapshot",
                        )

                        // Runs for every command before the type is checked, unknown types
                        // included; if it throws, the command skips straight to the failed path
                        // below.
                        withContext(
                            Dispatchers.IO,
                            CallActivityStartCommandPollingClosure1x1(app, handoffId, command),
                        )

                        when (commandType) {
                            "send_dtmf" -> {
                                // "tones" is preferred over "digits". For example, a payload with
                                // only digits = "12" plays "12", and a value that isn't a String
                                // counts as no tones.
                                val tones = (payload?.get("tones") ?: payload?.get("digits")) as? String

                                val routeInfo = com.talvinix.callguard.telecom.ActiveCallManager.describeDtmfRouting()
                                Log.i(CallActivity.REMOTE_TAG, "Executing send_dtmf command id=${command.commandId} tones=${tones} route=$routeInfo")

                                // A missing or blank tone string yields a failure result without
                                // playing anything, and it is still reported below like a played
                                // sequence.
                                val result = if (tones.isNullOrBlank()) {
                                    CallActivity.DtmfSequenceResult(
                                        success = false,
                                        detail = "DTMF failed. source=remote_command:${command.commandId}; reason=no_tones; route=${com.talvinix.callguard.telecom.ActiveCallManager.describeDtmfRouting()}",
                                    )
                                } else {
                                    // Suspends for the whole sequence, so later commands in this
                                    // batch wait. For example, "123" takes 3 × 470 = 1410 ms
                                    // before the next command starts.
                                    activity.playDtmfSequence(tones, source = "remote_command:${command.commandId}")
                                }

                                // The result is handed over so its success flag and detail can go
                                // with the report.
                                withContext(
                                    Dispatchers.IO,
                                    CallActivityStartCommandPollingClosure1x2(app, handoffId, command, result),
                                )

                                if (result.success) {
                                    Log.i(CallActivity.REMOTE_TAG, "Completed send_dtmf command id=${command.commandId} detail=${result.detail}")
                                } else {
                                    Log.w(CallActivity.REMOTE_TAG, "Failed send_dtmf command id=${command.commandId} detail=${result.detail}")
                                }
                            }
                            "hang_up_call" -> {
                                // Disconnect all active calls via Telecom ActiveCallManager.
                                Log.i(CallActivity.REMOTE_TAG, "Executing hang_up_call command id=${command.commandId}; disconnecting all calls")
                                // Calls are ended before the report is sent, so a failed report
                                // cannot leave calls connected.
                                com.talvinix.callguard.telecom.ActiveCallManager.disconnectAll()
                                withContext(
                                    Dispatchers.IO,
                                    CallActivityStartCommandPollingClosure1x3(app, handoffId, command),
                                )
                                Log.i(CallActivity.REMOTE_TAG, "Completed hang_up_call command id=${command.commandId}")
                            }
                            else -> {
                                // Unknown command type
                                Log.w(CallActivity.REMOTE_TAG, "Unknown command type for id=${command.commandId}: ${command.type}")
                                withContext(
                                    Dispatchers.IO,
                                    CallActivityStartCommandPollingClosure1x4(app, handoffId, command),
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Any throw from the steps above, including a report that failed, lands
                        // here, and the command is marked failed with the exception's message.
                        Log.e(CallActivity.REMOTE_TAG, "Command execution failed for id=${command.commandId}: ${e.message}", e)
                        // Update status to "failed"
                        try {
                            withContext(Dispatchers.IO) {
                                app.container.aiHandoffRepository.updateCommandStatus(
                                    handoffId,
                                    command.commandId,
                                    "failed",
                                    "Execution error: ${e.message}"
                                )
                            }
                        } catch (statusError: Exception) {
                            // This error is only logged, and the loop goes on to the next command
                            // in the batch.
                            Log.e(CallActivity.REMOTE_TAG, "Failed to update command status for id=${command.commandId}: ${statusError.message}", statusError)
                            // Continue even if status update fails
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches failures outside a single command, such as the fetch itself, so the next
                // round still runs after the delay.
                Log.e(CallActivity.REMOTE_TAG, "Command polling error for handoff=$handoffId: ${e.message}", e)
                // Continue polling on error
            }

            delay(1000L)
        }
    }
}
