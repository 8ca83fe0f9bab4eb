/*
 * Applies a fetched account snapshot everywhere it is held: the auth and credit repositories, the
 * active-call AI availability, the screen's Compose states, and the stored incoming-call
 * background. The background prompt is taken from the snapshot only if no local timestamp is
 * stored or the snapshot's timestamp is not older, so a newer local edit is kept over an older
 * server copy.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import com.talvinix.callguard.telecom.ActiveCallManager

internal class DialerActivityOnCreateApplyAccountSnapshotClosure1x1(
    private val app: CallGuardApplication,
    private val signedInEmail: MutableState<String?>,
    private val liveCredits: MutableState<Int>,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
    private val accountStatusMessage: MutableState<String?>,
    private val incomingCallBackgroundPrompt: MutableState<String>,
    private val incomingCallBackgroundUpdatedAt: MutableState<String>,
) : (CallGuardAccountSnapshot, String?) -> Unit {
    override fun invoke(
        snapshot: CallGuardAccountSnapshot,
        statusMessage: String?,
    ) {
        app.container.authRepository.updateUser(snapshot.user)
        app.container.creditRepository.setCredits(snapshot.creditBalance)
        // Signed-in is passed as true whatever the snapshot holds, and AI availability is
        // recomputed from the new credit balance.
        ActiveCallManager.refreshAiAvailability(
            isSignedIn = true,
            credits = snapshot.creditBalance,
        )
        signedInEmail.value = snapshot.user.email
        liveCredits.value = snapshot.creditBalance
        accountSnapshot.value = snapshot
        // A null statusMessage clears any message shown before.
        accountStatusMessage.value = statusMessage
        snapshot.incomingCallBackground?.let { backgroundPreference ->
            val storedUpdatedAt = app.container.appPreferences.incomingCallBackgroundUpdatedAt
            // The timestamps are compared as strings, lexicographically, so the order is right
            // only when both use the same fixed-width format. An equal timestamp also passes and
            // rewrites the same values.
            if (
                storedUpdatedAt.isBlank() ||
                backgroundPreference.updatedAt >= storedUpdatedAt
            ) {
                incomingCallBackgroundPrompt.value = backgroundPreference.prompt
                incomingCallBackgroundUpdatedAt.value = backgroundPreference.updatedAt
                // Persisted so the next snapshot is compared against this timestamp.
                app.container.appPreferences.incomingCallBackgroundPrompt = backgroundPreference.prompt
                app.container.appPreferences.incomingCallBackgroundUpdatedAt = backgroundPreference.updatedAt
            }
        }
    }
}
