/*
 * Runs a loop on a background scope while the process lives. Every 30 seconds, if signed in, the
 * loop asks CallbackCandidateNotifier to show up to 10 new candidates. The started flag makes
 * start return early on later calls, so only one loop is launched.
 */
package com.talvinix.callguard.data.handoff

import android.content.Context
import android.util.Log
import com.talvinix.callguard.data.auth.AuthRepository
import com.talvinix.callguard.data.prefs.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * In-process poller for callback candidates while the app is alive.
 */
class CallbackCandidatePoller(
    private val applicationContext: Context,
    private val appPreferences: AppPreferences,
    private val authRepository: AuthRepository,
    private val aiHandoffRepository: AiHandoffRepository,
) {
    /**
     * The loop runs on the Default dispatcher; the notifier moves the fetch itself onto IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var started = false
    private var pollJob: Job? = null

    fun start() {
        if (started) return
        started = true
        pollJob = scope.launch {
            // The loop ends only when its job or the scope is cancelled.
            while (isActive) {
                try {
                    if (authRepository.isSignedIn()) {
                        CallbackCandidateNotifier.pollAndShow(
                            context = applicationContext,
                            appPreferences = appPreferences,
                            authRepository = authRepository,
                            aiHandoffRepository = aiHandoffRepository,
                            limit = 10,
                        )
                    }
                } catch (e: Exception) {
                    // The exception is logged and swallowed so one failed poll does not end the
                    // loop. The delay below still runs, so the next attempt comes 30 seconds
                    // later.
                    Log.e(TAG, "Callback candidate poll failed: ${e.message}", e)
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    companion object {
        private const val TAG = "CallGuardCallback"
        private const val POLL_INTERVAL_MS = 30_000L
    }
}
