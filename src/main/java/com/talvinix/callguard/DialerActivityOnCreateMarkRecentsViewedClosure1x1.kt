/*
 * Records that Recents was viewed by taking a single timestamp and writing it to both the Compose
 * state and stored preferences, so the two hold the same value.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateMarkRecentsViewedClosure1x1(
    private val app: CallGuardApplication,
    private val lastViewedRecentsTimestamp: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        val now = System.currentTimeMillis()
        lastViewedRecentsTimestamp.value = now
        app.container.appPreferences.lastViewedRecentsTimestamp = now
    }
}
