/*
 * Signs the user out and resets the account-related screen state. It signs out of the Google
 * client and the auth repository, zeroes stored credits and reports AI as unavailable. It then
 * overwrites every Compose state it was given. These states are only written, never read, and the
 * caller's message becomes the account status text.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import com.talvinix.callguard.data.handoff.AiCallSummaryRecord
import com.talvinix.callguard.telecom.ActiveCallManager
import com.google.android.gms.auth.api.signin.GoogleSignInClient

internal class DialerActivityOnCreateSignOutOfCallGuardClosure1x1(
    private val googleSignInClient: GoogleSignInClient,
    private val app: CallGuardApplication,
    private val signedInEmailState: MutableState<String?>,
    private val liveCreditsState: MutableState<Int>,
    private val accountSnapshotState: MutableState<CallGuardAccountSnapshot?>,
    private val recentSummariesState: MutableState<List<AiCallSummaryRecord>>,
    private val summariesStatusMessageState: MutableState<String?>,
    private val activeSummaryActionHandoffIdState: MutableState<String?>,
    private val accountStatusMessageState: MutableState<String?>,
    private val isAccountSyncInProgressState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        // The returned Task is not awaited, so local cleanup proceeds without waiting for the
        // Google sign-out to finish.
        googleSignInClient.signOut()
        app.container.authRepository.signOut()
        app.container.creditRepository.setCredits(0)
        // Credits are zeroed in both the repository and ActiveCallManager so that neither one
        // still reports an AI balance.
        ActiveCallManager.refreshAiAvailability(false, 0)
        signedInEmailState.value = null
        liveCreditsState.value = 0
        accountSnapshotState.value = null
        recentSummariesState.value = emptyList()
        summariesStatusMessageState.value = null
        activeSummaryActionHandoffIdState.value = null
        // The message is the only input, and it is the only text left set after sign-out.
        accountStatusMessageState.value = message
        isAccountSyncInProgressState.value = false
    }
}
