/*
 * Launches the runtime request for permission to place phone calls directly. The Boolean result
 * goes to the launcher's callback, not to this handler.
 */
package com.talvinix.callguard

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class DialerActivityOnCreateClosure1x7x31(
    private val callPhonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        callPhonePermissionLauncher.launch(Manifest.permission.CALL_PHONE)
    }
}
