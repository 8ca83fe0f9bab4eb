/*
 * Fetches up to limit pending callback candidates on the IO dispatcher. It shows a notification
 * for each candidate with a non-blank id that preferences have not yet marked, and returns how
 * many were shown. When signed out, it returns 0 before any fetch.
 */
package com.talvinix.callguard.data.handoff

import android.content.Context
import android.util.Log
import com.talvinix.callguard.data.auth.AuthRepository
import com.talvinix.callguard.data.prefs.AppPreferences
import com.talvinix.callguard.telecom.CallbackNotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Polls pending callback candidates and shows a notification for each one not yet notified.
 */
object CallbackCandidateNotifier {
    private const val TAG = "CallGuardCallback"

    suspend fun pollAndShow(
        context: Context,
        appPreferences: AppPreferences,
        authRepository: AuthRepository,
        aiHandoffRepository: AiHandoffRepository,
        limit: Int = 10,
    ): Int {
        if (!authRepository.isSignedIn()) return 0
        val candidates = withContext(Dispatchers.IO) {
            aiHandoffRepository.fetchPendingCallbackCandidates(limit)
        }
        var shown = 0
        for (handoff in candidates) {
            if (handoff.handoffId.isBlank()) continue
            // The worker and the in-process poller both call this method, so this preference check
            // keeps them from notifying the same handoff twice.
            if (appPreferences.wasCallbackCandidateNotified(handoff.handoffId)) continue

            val didShow = CallbackNotificationManager.show(context, handoff)
            if (didShow) {
                // The id is marked only after a successful show, so a failed show is tried again
                // on the next poll.
                appPreferences.markCallbackCandidateNotified(handoff.handoffId)
                shown++
            } else {
                Log.w(TAG, "Callback notification not shown for handoffId=${handoff.handoffId}")
            }
        }
        return shown
    }
}
