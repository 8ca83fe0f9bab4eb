/*
 * Routes account errors. A 401 from the CallGuard API signs the user out with a session-expired
 * message. Any other error shows its own message, or a fallback, and clears the sync flag.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.auth.CallGuardApiException

internal class DialerActivityOnCreateHandleAccountFailureClosure1x1x1(
    private val signOutOfCallGuard: (String) -> Unit,
    private val accountStatusMessage: MutableState<String?>,
    private val isAccountSyncInProgress: MutableState<Boolean>,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Only status 401 leads to sign-out, so other API status codes fall through to the message
        // branch.
        if (error is CallGuardApiException && error.statusCode == 401) {
            signOutOfCallGuard("Your CallGuard session expired. Sign in again.")
        } else {
            accountStatusMessage.value = error.message ?: "Unable to reach CallGuard right now."
            isAccountSyncInProgress.value = false
        }
    }
}
