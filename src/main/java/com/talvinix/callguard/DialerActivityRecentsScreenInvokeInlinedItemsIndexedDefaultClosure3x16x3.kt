/*
 * Draws one recent-call row of an indexed lazy list. Tapping call passes that event's phone number
 * to onCallRecent.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvinix.callguard.data.screening.CallEvent

class DialerActivityRecentsScreenInvokeInlinedItemsIndexedDefaultClosure3x16x3(
    private val items: List<CallEvent>,
    private val filteredEvents: List<CallEvent>,
    private val onCallRecent: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val event = items[index]
        RecentCallRow(
            event = event,
            onCall = { onCallRecent(event.phoneNumber) },
        )
        // Every row except the last of filteredEvents gets a divider. With 4 events, lastIndex is
        // 3, so rows 0 to 2 get one.
        if (index < filteredEvents.lastIndex) {
            LookListDivider()
        }
    }
}
