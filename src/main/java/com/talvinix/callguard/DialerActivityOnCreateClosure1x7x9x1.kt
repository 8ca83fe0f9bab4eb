/*
 * Opens the account page link from the latest account snapshot through the activity. If there is
 * no snapshot, no links or no account URL, the tap does nothing.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot

internal class DialerActivityOnCreateClosure1x7x9x1(
    private val activity: DialerActivity,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
) : () -> Unit {
    override fun invoke() {
        accountSnapshot.value?.links?.accountUrl?.let(activity::openUrl)
    }
}
