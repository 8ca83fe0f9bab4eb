/*
 * At process start, builds the lazy container through its first use, sets credits to 0 when nobody
 * is signed in, and then starts metering, the callback-candidate poller and periodic follow-up
 * polling.
 */
package com.talvinix.callguard

import android.app.Application
import com.talvinix.callguard.data.handoff.CallbackCandidateFollowUpWorker

class CallGuardApplication : Application() {

    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        if (!container.authRepository.isSignedIn()) {
            container.creditRepository.setCredits(0)
        }
        container.aiUsageMeteringManager.start()
        container.callbackCandidatePoller.start()
        CallbackCandidateFollowUpWorker.ensurePeriodicPolling(this)
    }
}
