/*
 * Fetches the account status snapshot for the given session token from the account repository; any
 * failure propagates to the caller.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import kotlinx.coroutines.CoroutineScope

internal class CallActivityLaunchAiHandleFlowSnapshotClosure1x1x1(
    private val app: CallGuardApplication,
    private val sessionToken: String
) : suspend (CoroutineScope) -> CallGuardAccountSnapshot {

    override suspend fun invoke(scope: CoroutineScope): CallGuardAccountSnapshot {
        return app.container.accountRepository.fetchAccountStatus(sessionToken)
    }
}
