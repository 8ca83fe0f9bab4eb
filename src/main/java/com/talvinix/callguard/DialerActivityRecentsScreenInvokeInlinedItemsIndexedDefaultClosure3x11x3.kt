/*
 * Renders one summary row of an indexed lazy list. It takes the record at the index, builds a
 * select callback bound to the shared selected-handoff-id state, shows the row, then may add a
 * divider.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talvinix.callguard.data.handoff.AiCallSummaryRecord

class DialerActivityRecentsScreenInvokeInlinedItemsIndexedDefaultClosure3x11x3(
    private val items: List<AiCallSummaryRecord>,
    private val selectedSummaryHandoffIdState: androidx.compose.runtime.MutableState<String?>,
    private val filteredSummaries: List<AiCallSummaryRecord>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val summary = items[index]
        // Reuse the remembered select callback unless the state or the record changed.
        val onSelect = remember(selectedSummaryHandoffIdState, summary) {
            DialerActivityRecentsScreenClosure3x11x1x1x1(
                summary,
                selectedSummaryHandoffIdState,
            )
        }
        SummaryRow(summary = summary, onSelect = onSelect)
        // A divider is added after every entry except the last of filteredSummaries. With 3
        // summaries, lastIndex is 2, so only rows 0 and 1 get one.
        if (index < filteredSummaries.lastIndex) {
            LookListDivider()
        }
    }
}
