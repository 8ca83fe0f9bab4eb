/*
 * Consumes the CALL_PHONE permission result by recording the grant and taking and clearing any
 * stored pending number, then dials it if granted or shows a toast if denied.
 */
package com.talvinix.callguard

import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Handles the CALL_PHONE permission result and places any pending call. */
internal class DialerActivityOnCreateCallPhonePermissionLauncherClosure1x1x1(
    private val activity: DialerActivity,
    private val callPhonePermissionGranted: MutableState<Boolean>,
    private val pendingCallNumber: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        callPhonePermissionGranted.value = granted
        val pending = pendingCallNumber.value
        // Cleared before branching, so a denial drops the number instead of keeping it; a grant
        // with a blank number does nothing more.
        pendingCallNumber.value = null
        if (granted && !pending.isNullOrBlank()) {
            activity.placeCall(pending)
        } else if (!granted) {
            Toast.makeText(activity, "CallGuard needs Phone permission to place calls directly.", Toast.LENGTH_LONG).show()
        }
    }
}
