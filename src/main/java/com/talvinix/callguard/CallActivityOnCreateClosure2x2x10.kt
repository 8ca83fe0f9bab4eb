/*
 * Asks ActiveCallManager to switch the call to video and shows a long toast only when that request
 * returns false.
 */
package com.talvinix.callguard

import android.widget.Toast
import com.talvinix.callguard.telecom.ActiveCallManager

internal class CallActivityOnCreateClosure2x2x10(private val activity: CallActivity) : () -> Unit {
    override fun invoke() {
        if (!ActiveCallManager.requestVideoCall()) {
            Toast.makeText(
                activity,
                "CallGuard couldn't switch this call into native video mode automatically.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
