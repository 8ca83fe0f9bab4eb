/*
 * Syncs the dialer screen's state with stored preferences, held roles, granted permissions, the
 * signed-in user and the credit balance. Each value is read fresh and written into its
 * MutableState. The signed-in check then decides between two paths. Signed in: the injected
 * account and summary refresh callbacks run. Signed out: credits are zeroed and summaries are
 * cleared.
 */
package com.talvinix.callguard

import android.app.role.RoleManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.talvinix.callguard.data.handoff.AiCallSummaryRecord
import kotlinx.coroutines.CoroutineScope

internal class DialerActivityOnCreateClosure1x3(
    private val app: CallGuardApplication,
    private val activity: DialerActivity,
    private val refreshLiveAccount: () -> Any,
    private val refreshRecentSummaries: () -> Unit,
    aiAssistEnabledState: MutableState<Boolean>,
    selectedAiCharacterIdState: MutableState<String>,
    selectedUiLookIdState: MutableState<String>,
    defaultDialerRoleGrantedState: MutableState<Boolean>,
    callScreeningRoleGrantedState: MutableState<Boolean>,
    notificationsPermissionGrantedState: MutableState<Boolean>,
    callPhonePermissionGrantedState: MutableState<Boolean>,
    signedInEmailState: MutableState<String?>,
    liveCreditsState: MutableState<Int>,
    recentSummariesState: MutableState<List<AiCallSummaryRecord>>,
) : suspend (CoroutineScope) -> Unit {
    private var aiAssistEnabled by aiAssistEnabledState
    private var selectedAiCharacterId by selectedAiCharacterIdState
    private var selectedUiLookId by selectedUiLookIdState
    private var defaultDialerRoleGranted by defaultDialerRoleGrantedState
    private var callScreeningRoleGranted by callScreeningRoleGrantedState
    private var notificationsPermissionGranted by notificationsPermissionGrantedState
    private var callPhonePermissionGranted by callPhonePermissionGrantedState
    private var signedInEmail by signedInEmailState
    private var liveCredits by liveCreditsState
    private var recentSummaries by recentSummariesState

    override suspend fun invoke(scope: CoroutineScope) {
        aiAssistEnabled = app.container.appPreferences.aiAssistEnabled
        selectedAiCharacterId = app.container.appPreferences.selectedAiCharacterId
        selectedUiLookId = app.container.appPreferences.selectedUiLookId
        // Role checks and permission checks are delegated to the activity; each result becomes a
        // plain boolean in state.
        defaultDialerRoleGranted = activity.isRoleHeld(RoleManager.ROLE_DIALER)
        callScreeningRoleGranted = activity.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        notificationsPermissionGranted = activity.isNotificationPermissionGranted()
        callPhonePermissionGranted = activity.hasCallPhonePermission()
        // A null current user, or a user with no email, leaves the signed-in email as null.
        signedInEmail = app.container.authRepository
            .getCurrentUser()
            ?.email
        // The stored credit count is shown first. When the user is signed in, the refresh callback
        // below runs afterwards.
        liveCredits = app.container.creditRepository.getCredits()
        // Only the signed-in branch calls the refresh callbacks, so no account or summary refresh
        // runs while signed out.
        if (app.container.authRepository.isSignedIn()) {
            refreshLiveAccount()
            refreshRecentSummaries()
        } else {
            // Zero is written to both the repository and the state. A signed-out user therefore
            // keeps no leftover balance from an earlier account.
            app.container.creditRepository.setCredits(0)
            liveCredits = 0
            recentSummaries = emptyList()
        }
    }
}
