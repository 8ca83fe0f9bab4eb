/*
 * Builds one settings row for the default phone app role. It hands SettingRow, in order, the call
 * icon, a title, a description, the captured grant flag, the "Enable" label and the request
 * callback.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.runtime.Composable

/**
 * Each instance keeps the grant flag it was built with, so showing a changed role state needs a
 * new instance made with the new value.
 */
internal class DialerActivitySettingsScreenClosure2x14(
    private val defaultDialerRoleGranted: Boolean,
    private val onRequestDefaultDialer: () -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        SettingRow(
            Icons.Rounded.Call,
            "Default phone app",
            "Lets CallGuard act like your phone app and show the custom call UI.",
            defaultDialerRoleGranted,
            "Enable",
            onRequestDefaultDialer
        )
    }
}
