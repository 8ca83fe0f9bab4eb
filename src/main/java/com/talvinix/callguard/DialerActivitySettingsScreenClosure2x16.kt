/*
 * Builds one settings row for the contacts permission. It passes the contacts icon, title and
 * description, the grant flag, an "Allow" label and the request callback to SettingRow in
 * positional order.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.runtime.Composable

/**
 * The flag and callback are fixed for the instance's lifetime, so the row shows the permission
 * state known when this object was created.
 */
internal class DialerActivitySettingsScreenClosure2x16(
    private val contactsPermissionGranted: Boolean,
    private val onRequestContactsPermission: () -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        SettingRow(
            Icons.Rounded.Contacts,
            "Contacts",
            "Used to recognize saved callers and hand off to the native Contacts app.",
            contactsPermissionGranted,
            "Allow",
            onRequestContactsPermission
        )
    }
}
