/*
 * Opens the recents tab for a requested summary handoff. It records the id for that tab, marks
 * recents viewed, and refreshes summaries when signed in.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

internal class DialerActivityOnCreateClosure1x6(
    private val requestedSummaryHandoffId: String?,
    private val markRecentsViewed: () -> Unit,
    private val app: CallGuardApplication,
    private val refreshRecentSummaries: () -> Unit,
    selectedTabState: MutableState<PhoneTab>,
    requestedSummaryHandoffIdForRecentsState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    private var selectedTab by selectedTabState
    private var requestedSummaryHandoffIdForRecents by requestedSummaryHandoffIdForRecentsState

    override suspend fun invoke(scope: CoroutineScope) {
        // A null, empty or whitespace-only id leaves every state untouched.
        if (!requestedSummaryHandoffId.isNullOrBlank()) {
            selectedTab = PhoneTab.RECENTS
            // The id is stored so the recents tab can pick it up after the tab switch.
            requestedSummaryHandoffIdForRecents = requestedSummaryHandoffId
            markRecentsViewed()
            if (app.container.authRepository.isSignedIn()) {
                // Signed-out users still get the tab switch and the viewed marker, but no summary
                // refresh.
                refreshRecentSummaries()
            }
        }
    }
}
