/*
 * Creates a fresh mutable state for the selected summary handoff id, starting at null until an id
 * is set.
 */
package com.talvinix.callguard

import androidx.compose.runtime.mutableStateOf

internal object DialerActivityRecentsScreenSelectedSummaryHandoffIdClosure2 : Function0<androidx.compose.runtime.MutableState<String?>> {
    override fun invoke(): androidx.compose.runtime.MutableState<String?> = mutableStateOf<String?>(null)
}
