/*
 * Runs one background poll of pending callback candidates. It builds its own preferences, auth and
 * handoff repositories because a worker only receives the application context. Two schedules feed
 * it: scheduleAfterAiCall queues a ladder of one-off runs after an AI call, and
 * ensurePeriodicPolling keeps a 15-minute repeating run. Every run requires a connected network. A
 * thrown exception asks WorkManager to retry.
 */
package com.talvinix.callguard.data.handoff

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.talvinix.callguard.data.auth.PreferencesAuthRepository
import com.talvinix.callguard.data.prefs.AppPreferences
import java.util.concurrent.TimeUnit

/**
 * Polls durable callback candidates after the AI session may have ended.
 */
class CallbackCandidateFollowUpWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Returns success even when zero notifications were shown, so only an exception leads to a
     * retry. An empty poll is not repeated by backoff.
     */
    override suspend fun doWork(): Result {
        return try {
            val context = applicationContext
            val prefs = AppPreferences(context)
            val authRepository = PreferencesAuthRepository(context)
            val aiHandoffRepository = AiHandoffRepository(prefs, authRepository)

            val notified = CallbackCandidateNotifier.pollAndShow(
                context = applicationContext,
                appPreferences = prefs,
                authRepository = authRepository,
                aiHandoffRepository = aiHandoffRepository,
            )
            Log.i(TAG, "Follow-up callback candidate poll complete shown=$notified")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Follow-up callback candidate poll failed: ${e.message}", e)
            // Repeated runs do not duplicate notifications, because the notifier records each
            // shown handoff id in preferences.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "CallGuardCallback"
        private const val UNIQUE_WORK_PREFIX = "callguard_callback_candidate_followup"
        private const val UNIQUE_PERIODIC_WORK = "callguard_callback_candidate_periodic"

        /**
         * Delays run from 10 seconds to one hour and grow wider as time passes. Each delay becomes
         * its own one-off job, so candidates that appear late after the call are still picked up.
         */
        private val FOLLOW_UP_DELAYS_SECONDS = listOf(
            10L,
            30L,
            90L,
            180L,
            300L,
            600L,
            900L,
            1800L,
            3600L,
        )

        private fun buildConstraints() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun scheduleAfterAiCall(context: Context) {
            val workManager = WorkManager.getInstance(context.applicationContext)
            FOLLOW_UP_DELAYS_SECONDS.forEach { delaySeconds ->
                val request = OneTimeWorkRequestBuilder<CallbackCandidateFollowUpWorker>()
                    .setConstraints(buildConstraints())
                    .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                    .build()
                // Each delay gets its own unique name, such as
                // "callguard_callback_candidate_followup-90", so the nine requests never replace
                // each other. REPLACE means a second AI call restarts the whole ladder from that
                // moment instead of stacking duplicates.
                workManager.enqueueUniqueWork(
                    "$UNIQUE_WORK_PREFIX-$delaySeconds",
                    ExistingWorkPolicy.REPLACE,
                    request,
                )
            }
        }

        fun ensurePeriodicPolling(context: Context) {
            val request = PeriodicWorkRequestBuilder<CallbackCandidateFollowUpWorker>(15, TimeUnit.MINUTES)
                .setConstraints(buildConstraints())
                .build()
            // KEEP leaves an already-scheduled periodic job untouched, so repeated calls do not
            // reset its 15-minute timing.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
