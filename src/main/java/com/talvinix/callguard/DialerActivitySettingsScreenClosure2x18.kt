/*
 * Builds one settings row for the notifications permission. It passes the notifications icon, a
 * title, a description of the active-call shortcut, the grant flag, an "Allow" label and the
 * request callback to SettingRow.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.runtime.Composable

internal class DialerActivitySettingsScreenClosure2x18(
    private val notificationsPermissionGranted: Boolean,
    private val onRequestNotificationsPermission: () -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The description string is long, and nothing in this class shortens or wraps it before
        // handing it to SettingRow.
        SettingRow(
            Icons.Rounded.Notifications,
            "Notifications",
            "Used for call-related notices and the return-to-call shortcut while a call is active.",
            notificationsPermissionGranted,
            "Allow",
            onRequestNotificationsPermission
        )
    }
}
