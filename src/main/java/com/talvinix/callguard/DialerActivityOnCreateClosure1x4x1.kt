/*
 * Marks recents as viewed when the recents tab is showing and there is at least one unseen entry.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.CoroutineScope

internal class DialerActivityOnCreateClosure1x4x1(
    private val unseenRecentCount: Int,
    private val markRecentsViewed: () -> Unit,
    selectedTabState: MutableState<PhoneTab>,
) : suspend (CoroutineScope) -> Unit {
    private val selectedTab by selectedTabState

    override suspend fun invoke(scope: CoroutineScope) {
        // With a count of 0, nothing is called, so an already-viewed list triggers no extra call.
        if (selectedTab == PhoneTab.RECENTS && unseenRecentCount > 0) {
            markRecentsViewed()
        }
    }
}
