/*
 * Meters AI-mode usage for call handoffs by watching the active call UI state and keeping at most
 * one billing session at a time. When a state has both a handoff id and a metering session id,
 * reconcile decides whether to start, keep, replace or stop the current session. A started session
 * reports a start event, then heartbeats from a coroutine loop, and an end event when stopped.
 * Each report goes through the handoff repository on the IO dispatcher, and the returned remaining
 * credits are written to the credit repository.
 */
package com.talvinix.callguard.data.handoff

import android.os.SystemClock
import android.util.Log
import com.talvinix.callguard.data.credits.CreditRepository
import com.talvinix.callguard.telecom.ActiveCallManager
import com.talvinix.callguard.telecom.ActiveCallUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AiUsageMeteringManager(
    private val creditRepository: CreditRepository,
    private val aiHandoffRepository: AiHandoffRepository,
) {
    companion object {
        private const val TAG = "CallGuardBilling"
        /**
         * The first heartbeat comes 61 seconds after start, and later ones every 60 seconds, so
         * heartbeats land at roughly 61s, 121s, 181s.
         */
        private const val FIRST_OVERAGE_DELAY_MS = 61_000L
        private const val FOLLOW_UP_OVERAGE_DELAY_MS = 60_000L
    }

    /**
     * Identity is the pair handoffId and meteringSessionId. billingJob is attached only after the
     * session is published as active.
     */
    private data class ActiveUsageSession(
        val handoffId: String,
        val meteringSessionId: String,
        val startedAtElapsedRealtimeMs: Long,
        var billingJob: Job? = null,
    )

    /**
     * Because of the SupervisorJob, a failing billing loop does not cancel the uiState collector
     * or other loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var activeSession: ActiveUsageSession? = null

    @Volatile
    private var started = false

    /**
     * Calls after the first return early, so only one collector is launched.
     */
    fun start() {
        if (started) {
            return
        }
        started = true
        scope.launch {
            ActiveCallManager.uiState.collect(AiUsageMeteringManagerStartClosure1x1(this@AiUsageMeteringManager))
        }
    }

    /**
     * The branches run in a fixed order: no live ids ends any session, a different session is
     * ended before a new one is considered, and a matching session is only kept or ended. A
     * replaced session is followed by a new one only if the state also passes shouldStartMetering.
     */
    internal suspend fun reconcile(state: ActiveCallUiState) {
        val current = activeSession
        val hasHandoff = state.handoffId.isNotBlank()
        val hasLiveMeteringSession = hasHandoff && state.meteringSessionId.isNotBlank()
        val matchesCurrentSession = current != null &&
            current.handoffId == state.handoffId &&
            current.meteringSessionId == state.meteringSessionId

        if (!hasLiveMeteringSession) {
            if (current != null) {
                stopSession(current, reason = "call_ended")
            }
            return
        }

        if (!matchesCurrentSession && current != null) {
            stopSession(current, reason = "handoff_replaced")
        }

        if (matchesCurrentSession) {
            if (!shouldKeepMetering(state)) {
                // matchesCurrentSession already requires current to be non-null.
                stopSession(current!!, reason = "ai_mode_ended")
            }
            return
        }

        if (!shouldStartMetering(state)) {
            return
        }

        startSession(state.handoffId, state.meteringSessionId)
    }

    /**
     * Starting needs a live or mergeable conference. Keeping a session running accepts a wider set
     * of states, including a handoff still in progress.
     */
    private fun shouldStartMetering(state: ActiveCallUiState): Boolean {
        return state.isConferenceLive ||
            state.canMergeAiParticipant ||
            state.showManualMergeHint
    }

    private fun shouldKeepMetering(state: ActiveCallUiState): Boolean {
        return state.hasAiParticipantCall ||
            state.isConferenceLive ||
            state.isHandoffInProgress
    }

    private suspend fun startSession(handoffId: String, meteringSessionId: String) {
        val session = ActiveUsageSession(
            handoffId = handoffId,
            meteringSessionId = meteringSessionId,
            startedAtElapsedRealtimeMs = SystemClock.elapsedRealtime(),
        )
        // Publishing the session before launching the loop lets the loop's first identity check
        // see it as active.
        activeSession = session
        session.billingJob = scope.launch {
            runBillingLoop(session)
        }
        Log.i(TAG, "Starting AI usage metering for handoff=$handoffId session=$meteringSessionId")
        reportUsageEvent(session, "ai_mode_started")
    }

    private suspend fun stopSession(session: ActiveUsageSession, reason: String) {
        // Acts only if this session is still the active one, so a stale or repeated stop sends no
        // second end event.
        val current = activeSession
        if (current == null ||
            current.handoffId != session.handoffId ||
            current.meteringSessionId != session.meteringSessionId
        ) {
            return
        }

        activeSession = null
        session.billingJob?.cancel()
        Log.i(TAG, "Stopping AI usage metering for handoff=${session.handoffId} reason=$reason")
        reportUsageEvent(session, "ai_mode_ended", reason = reason)
    }

    // Sends a heartbeat each minute for as long as this session stays the active one.
    private suspend fun runBillingLoop(session: ActiveUsageSession) {
        delay(FIRST_OVERAGE_DELAY_MS)
        while (true) {
            // The loop ends on its own once the active session changes or is cleared, even if
            // cancellation has not reached it yet.
            val current = activeSession
            if (current == null ||
                current.handoffId != session.handoffId ||
                current.meteringSessionId != session.meteringSessionId
            ) {
                return
            }
            reportUsageEvent(session, "ai_mode_heartbeat")
            delay(FOLLOW_UP_OVERAGE_DELAY_MS)
        }
    }

    private suspend fun reportUsageEvent(
        session: ActiveUsageSession,
        eventType: String,
        reason: String? = null,
    ) {
        // Elapsed time is floored to whole seconds. For example, 61,500 ms gives 61. Negative
        // results become 0.
        val durationSeconds = (
            (SystemClock.elapsedRealtime() - session.startedAtElapsedRealtimeMs) / 1000L
            )
            .toInt()
            .coerceAtLeast(0)

        try {
            val response = withContext(Dispatchers.IO) {
                aiHandoffRepository.reportUsageEvent(
                    handoffId = session.handoffId,
                    meteringSessionId = session.meteringSessionId,
                    eventType = eventType,
                    aiModeElapsedSeconds = durationSeconds,
                    reason = reason,
                )
            }
            // Credits are updated only when the report succeeds. Any exception is logged and
            // swallowed, so metering carries on.
            creditRepository.setCredits(response.remainingCredits)
            Log.i(
                TAG,
                "Reported $eventType for handoff=${session.handoffId}; elapsed=${response.aiModeElapsedSeconds}s " +
                    "chargedTotal=${response.chargedCreditsTotal} remaining=${response.remainingCredits}",
            )
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Failed to report $eventType for handoff=${session.handoffId}: ${e.message}",
                e,
            )
        }
    }
}
