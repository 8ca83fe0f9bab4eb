/*
 * Creates Compose state seeded once from the stored last-viewed Recents time in milliseconds;
 * later writes do not update preferences.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DialerActivityOnCreateLastViewedRecentsTimestampClosure1x2(
    private val app: CallGuardApplication,
) : () -> MutableState<Long> {
    override fun invoke(): MutableState<Long> = mutableStateOf(app.container.appPreferences.lastViewedRecentsTimestamp)
}
