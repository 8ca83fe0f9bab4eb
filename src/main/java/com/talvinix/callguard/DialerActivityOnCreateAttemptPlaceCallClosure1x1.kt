/*
 * Routes a dial request by first storing the number in shared pending state, then either calling
 * it at once or leaving it for the CALL_PHONE result handler, which reads and clears that same
 * pending value.
 */
package com.talvinix.callguard

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Places the call right away when CALL_PHONE is granted, otherwise remembers the number and asks for it. */
internal class DialerActivityOnCreateAttemptPlaceCallClosure1x1(
    private val activity: DialerActivity,
    private val callPhonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingCallNumber: MutableState<String?>,
    private val callPhonePermissionGranted: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(rawNumber: String) {
        pendingCallNumber.value = rawNumber
        if (callPhonePermissionGranted.value) {
            activity.placeCall(rawNumber)
            // Cleared only after a direct call, so the number stays pending while the permission
            // request is open.
            pendingCallNumber.value = null
        } else {
            callPhonePermissionLauncher.launch(Manifest.permission.CALL_PHONE)
        }
    }
}
