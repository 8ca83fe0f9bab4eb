/*
 * Returns a fresh Compose mutable state for the recent-call filter each time, starting at ALL.
 */
package com.talvinix.callguard

import androidx.compose.runtime.mutableStateOf

internal object DialerActivityRecentsScreenSelectedFilterClosure2 : Function0<androidx.compose.runtime.MutableState<RecentCallFilter>> {
    override fun invoke(): androidx.compose.runtime.MutableState<RecentCallFilter> = mutableStateOf(RecentCallFilter.ALL)
}
