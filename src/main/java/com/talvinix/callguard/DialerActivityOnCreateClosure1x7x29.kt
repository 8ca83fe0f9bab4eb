/*
 * Starts the runtime request for permission to read contacts. The grant or denial comes back as a
 * Boolean to the launcher's own callback.
 */
package com.talvinix.callguard

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class DialerActivityOnCreateClosure1x7x29(
    private val contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }
}
