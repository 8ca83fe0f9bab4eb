/*
 * Receives the notification permission result and copies the granted flag into Compose state, so
 * UI that reads the flag recomposes.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateNotificationsPermissionLauncherClosure1x1x1(
    private val notificationsPermissionGranted: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        notificationsPermissionGranted.value = granted
    }
}
