/*
 * Creates a new mutable state for the summary filter on each invocation, with ALL_CALLS as its
 * starting value.
 */
package com.talvinix.callguard

import androidx.compose.runtime.mutableStateOf

internal object DialerActivityRecentsScreenSelectedSummaryFilterClosure2 : Function0<androidx.compose.runtime.MutableState<RecentSummaryFilter>> {
    override fun invoke(): androidx.compose.runtime.MutableState<RecentSummaryFilter> = mutableStateOf(RecentSummaryFilter.ALL_CALLS)
}
