/*
 * Refreshes tab-specific data for a signed-in user: account data on the settings tab, summaries on
 * the recents tab.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.CoroutineScope

internal class DialerActivityOnCreateClosure1x5(
    private val app: CallGuardApplication,
    private val refreshLiveAccount: () -> Any,
    private val refreshRecentSummaries: () -> Unit,
    selectedTabState: MutableState<PhoneTab>,
) : suspend (CoroutineScope) -> Unit {
    private val selectedTab by selectedTabState

    override suspend fun invoke(scope: CoroutineScope) {
        // The tab holds one value, so at most one refresh runs per invocation. Sign-in is checked
        // again in each branch.
        if (selectedTab == PhoneTab.SETTINGS && app.container.authRepository.isSignedIn()) {
            refreshLiveAccount()
        }
        if (selectedTab == PhoneTab.RECENTS && app.container.authRepository.isSignedIn()) {
            refreshRecentSummaries()
        }
    }
}
