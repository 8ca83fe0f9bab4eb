/*
 * Creates a new mutable state for the recents section tab on each invocation, initially set to
 * CALLS.
 */
package com.talvinix.callguard

import androidx.compose.runtime.mutableStateOf

internal object DialerActivityRecentsScreenSelectedSectionClosure2 : Function0<androidx.compose.runtime.MutableState<RecentSectionTab>> {
    override fun invoke(): androidx.compose.runtime.MutableState<RecentSectionTab> = mutableStateOf(RecentSectionTab.CALLS)
}
