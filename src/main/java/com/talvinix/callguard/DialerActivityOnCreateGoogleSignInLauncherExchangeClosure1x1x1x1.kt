/*
 * Suspend block that exchanges the Google ID token captured at construction for a CallGuard auth
 * exchange through the account repository; the scope argument is unused.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.auth.CallGuardAuthExchange
import kotlinx.coroutines.CoroutineScope

internal class DialerActivityOnCreateGoogleSignInLauncherExchangeClosure1x1x1x1(
    private val app: CallGuardApplication,
    private val googleIdToken: String,
) : suspend (CoroutineScope) -> CallGuardAuthExchange {
    override suspend fun invoke(scope: CoroutineScope): CallGuardAuthExchange =
        app.container.accountRepository.exchangeGoogleIdToken(googleIdToken)
}
