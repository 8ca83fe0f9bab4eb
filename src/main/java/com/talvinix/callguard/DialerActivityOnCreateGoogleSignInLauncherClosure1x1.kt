/*
 * Handles the result returned from the Google sign-in screen. A non-OK result reports
 * cancellation. Otherwise an ID token is read from the result intent, and a coroutine in authScope
 * exchanges it for a session on Dispatchers.IO, stores the session and credit balance, fetches a
 * refreshed account snapshot on IO and passes it to applyAccountSnapshot. The message and progress
 * MutableStates are shared with the caller's UI, and every exit path eventually sets the progress
 * flag back to false.
 */
package com.talvinix.callguard

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import com.talvinix.callguard.data.auth.extractGoogleIdToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DialerActivityOnCreateGoogleSignInLauncherClosure1x1(
    private val authScope: CoroutineScope,
    private val accountStatusMessage: MutableState<String?>,
    private val isAccountSyncInProgress: MutableState<Boolean>,
    private val app: CallGuardApplication,
    private val applyAccountSnapshot: (CallGuardAccountSnapshot, String?) -> Unit,
    private val signOutOfCallGuard: (String) -> Unit,
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            accountStatusMessage.value = "Google sign-in was cancelled."
            isAccountSyncInProgress.value = false
            return
        }
        try {
            // Token extraction runs before anything is launched, so a failure here reaches the
            // outer handler, which only shows the message and does not sign out.
            val idToken = extractGoogleIdToken(result.data)
            // launch returns at once, so errors thrown inside the coroutine never reach the outer
            // catch and are handled by the inner one instead.
            authScope.launch {
                isAccountSyncInProgress.value = true
                accountStatusMessage.value = "Signing in with Google…"
                try {
                    val exchange = withContext(
                        Dispatchers.IO,
                        DialerActivityOnCreateGoogleSignInLauncherExchangeClosure1x1x1x1(app, idToken),
                    )
                    app.container.authRepository.saveSession(exchange.session)
                    app.container.creditRepository.setCredits(exchange.snapshot.creditBalance)
                    val refreshedSnapshot = withContext(
                        Dispatchers.IO,
                        DialerActivityOnCreateGoogleSignInLauncherRefreshedSnapshotClosure1x1x1x1(app, exchange),
                    )
                    applyAccountSnapshot(refreshedSnapshot, null)
                } catch (error: Exception) {
                    signOutOfCallGuard(error.message ?: "Google sign-in failed.")
                } finally {
                    isAccountSyncInProgress.value = false
                }
            }
        } catch (error: Exception) {
            accountStatusMessage.value = error.message ?: "Google sign-in failed."
            isAccountSyncInProgress.value = false
        }
    }
}
