/*
 * Builds one settings row for the phone call permission. It reuses the call icon from the default
 * phone app row, with an "Allow" label instead of "Enable", and passes the grant flag and request
 * callback to SettingRow.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.runtime.Composable

internal class DialerActivitySettingsScreenClosure2x17(
    private val callPhonePermissionGranted: Boolean,
    private val onRequestCallPhonePermission: () -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // All six arguments are positional, so swapping the title and description strings would
        // still compile but show the wrong text.
        SettingRow(
            Icons.Rounded.Call,
            "Phone calls",
            "Needed to place direct calls and dial the Twilio AI conference leg.",
            callPhonePermissionGranted,
            "Allow",
            onRequestCallPhonePermission
        )
    }
}
