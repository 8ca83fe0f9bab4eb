/*
 * Starts an AI callback from a call summary. A request is refused with a toast if another summary
 * action is running or the summary lacks a callback number. Otherwise a coroutine in authScope
 * calls the handoff repository on the IO dispatcher. On success it pushes the remaining credits to
 * the repository, ActiveCallManager and UI state, shows the status and refreshes the summaries.
 * The busy handoff id stays set for the whole attempt and is cleared in finally.
 */
package com.talvinix.callguard

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.handoff.AiCallSummaryRecord
import com.talvinix.callguard.telecom.ActiveCallManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DialerActivityOnCreateStartAiCallbackFromSummaryClosure1x1(
    private val activity: DialerActivity,
    private val authScope: CoroutineScope,
    private val activeSummaryActionHandoffIdState: MutableState<String?>,
    private val app: CallGuardApplication,
    private val refreshRecentSummaries: () -> Unit,
    private val liveCreditsState: MutableState<Int>,
    private val summariesStatusMessageState: MutableState<String?>,
) : (AiCallSummaryRecord) -> Unit {
    override fun invoke(summary: AiCallSummaryRecord) {
        // A non-null id means a summary action is in flight, and only one is allowed at a time.
        if (activeSummaryActionHandoffIdState.value != null) {
            Toast.makeText(activity, "Another callback action is already running.", Toast.LENGTH_SHORT).show()
        } else {
            // takeIf turns an empty or whitespace-only number into null, so blank and missing
            // numbers are both refused.
            val candidateNumber = summary.callbackCandidateNumber?.takeIf(String::isNotBlank)
            if (candidateNumber == null) {
                Toast.makeText(activity, "This summary doesn't have an AI callback number.", Toast.LENGTH_SHORT).show()
            } else {
                authScope.launch {
                    activeSummaryActionHandoffIdState.value = summary.handoffId
                    try {
                        // Only the repository call runs on IO; the following UI and state updates
                        // run back on authScope's context.
                        val result = withContext(Dispatchers.IO) {
                            app.container.aiHandoffRepository.startAiCallback(
                                summary.handoffId,
                                app.container.appPreferences.selectedAiCharacterId,
                            )
                        }
                        app.container.creditRepository.setCredits(result.remainingCredits)
                        ActiveCallManager.refreshAiAvailability(
                            true,
                            result.remainingCredits,
                        )
                        liveCreditsState.value = result.remainingCredits
                        app.container.appPreferences.clearCallbackCandidateNotified(summary.handoffId)
                        // statusDetail is preferred, with message as the fallback when it is null.
                        summariesStatusMessageState.value = result.statusDetail ?: result.message
                        Toast.makeText(activity, result.statusDetail ?: result.message, Toast.LENGTH_LONG).show()
                        // Summaries are refreshed only after a successful start.
                        refreshRecentSummaries()
                    } catch (error: Exception) {
                        // An error without a message falls back to fixed text.
                        val message = error.message ?: "Unable to start that AI callback right now."
                        summariesStatusMessageState.value = message
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                    } finally {
                        // Runs after success, failure or cancellation alike, so later callback
                        // actions are not blocked.
                        activeSummaryActionHandoffIdState.value = null
                    }
                }
            }
        }
    }
}
