package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talvinix.callguard.data.screening.CallEvent

class DialerActivityRecentsScreenInvokeInlinedItemsIndexedDefaultClosure3x16x3(
    private val items: List<CallEvent>,
    private val filteredEvents: List<CallEvent>,
    private val onCallRecent: (String) -> Unit,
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
        val event = items[index]
        composer.startReplaceGroup(-710339295)
        RecentCallRow(
            event = event,
            onCall = { onCallRecent(event.phoneNumber) },
            composer,
            CallEvent.`$stable`
        )
        composer.startReplaceGroup(946921804)
        if (index < filteredEvents.lastIndex) {
            LookListDivider(composer, 0x0)
        }
        composer.endReplaceGroup()
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
