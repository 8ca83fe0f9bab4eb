/*
 * Asks ActiveCallManager to merge the current calls, and shows a long toast with a retry hint when
 * it returns false.
 */
package com.talvinix.callguard

import android.widget.Toast
import com.talvinix.callguard.telecom.ActiveCallManager

internal class CallActivityOnCreateClosure2x2x11(private val activity: CallActivity) : () -> Unit {
    override fun invoke() {
        if (!ActiveCallManager.mergeCurrentCalls()) {
            Toast.makeText(
                activity,
                "CallGuard couldn't merge these calls automatically yet. Try again once the second call is fully connected.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
