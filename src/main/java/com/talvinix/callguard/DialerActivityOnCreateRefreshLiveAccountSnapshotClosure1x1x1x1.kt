/*
 * Suspending block whose type matches the block parameter of withContext. It fetches the account
 * status for the captured session token from the account repository and returns it as an account
 * snapshot.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import kotlinx.coroutines.CoroutineScope

internal class DialerActivityOnCreateRefreshLiveAccountSnapshotClosure1x1x1x1(
    private val app: CallGuardApplication,
    private val sessionToken: String,
) : suspend (CoroutineScope) -> CallGuardAccountSnapshot {
    override suspend fun invoke(scope: CoroutineScope): CallGuardAccountSnapshot =
        app.container.accountRepository.fetchAccountStatus(sessionToken)
}
