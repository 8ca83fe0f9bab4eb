/*
 * Suspend block that fetches account status with the session token of an already completed auth
 * exchange, producing a refreshed account snapshot; the scope argument is unused, and the exchange
 * must exist before construction.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import com.talvinix.callguard.data.auth.CallGuardAuthExchange
import kotlinx.coroutines.CoroutineScope

internal class DialerActivityOnCreateGoogleSignInLauncherRefreshedSnapshotClosure1x1x1x1(
    private val app: CallGuardApplication,
    private val exchange: CallGuardAuthExchange,
) : suspend (CoroutineScope) -> CallGuardAccountSnapshot {
    override suspend fun invoke(scope: CoroutineScope): CallGuardAccountSnapshot =
        app.container.accountRepository.fetchAccountStatus(exchange.session.sessionToken)
}
