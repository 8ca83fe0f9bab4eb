package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talvinix.callguard.data.handoff.AiCallSummaryRecord

class DialerActivityRecentsScreenInvokeInlinedItemsIndexedDefaultClosure3x11x3(
    private val items: List<AiCallSummaryRecord>,
    private val selectedSummaryHandoffIdState: androidx.compose.runtime.MutableState<String?>,
    private val filteredSummaries: List<AiCallSummaryRecord>,
) : @Composable LazyItemScope.(Int, androidx.compose.runtime.Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: androidx.compose.runtime.Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var flags = changed
        if (flags and 0x06 == 0) {
            flags = flags or if (composer.changed(scope)) 0x04 else 0x02
        }
        if (flags and 0x30 == 0) {
            flags = flags or if (composer.changed(index)) 0x20 else 0x10
        }
        if (flags and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1091073711, flags, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
        }
        val summary = items[index]
        composer.startReplaceGroup(-712089896)
        composer.startReplaceGroup(946863261)
        // Reuse the remembered select callback unless the state or the record changed.
        val changedCallback = composer.changed(selectedSummaryHandoffIdState) or composer.changed(summary)
        val rememberedOnSelect = composer.rememberedValue()
        val onSelect = if (changedCallback || rememberedOnSelect === Composer.Empty) {
            DialerActivityRecentsScreenClosure3x11x1x1x1(
                summary,
                selectedSummaryHandoffIdState,
            ).also { composer.updateRememberedValue(it) }
        } else {
            rememberedOnSelect as () -> Unit
        }
        composer.endReplaceGroup()
        SummaryRow(summary = summary, onSelect = onSelect, composer, 0x0)
        composer.startReplaceGroup(946866263)
        if (index < filteredSummaries.lastIndex) {
            LookListDivider(composer, 0x0)
        }
        composer.endReplaceGroup()
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
