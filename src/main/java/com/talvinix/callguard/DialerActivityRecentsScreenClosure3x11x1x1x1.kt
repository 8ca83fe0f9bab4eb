package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.handoff.AiCallSummaryRecord

/** Selects the tapped summary, so RecentsScreen shows its detail card. */
internal class DialerActivityRecentsScreenClosure3x11x1x1x1(
    private val summary: AiCallSummaryRecord,
    private val selectedSummaryHandoffIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedSummaryHandoffIdState.value = summary.handoffId
    }
}
