/*
 * Click handler that opens the current account snapshot's top-up link through the activity,
 * reading the snapshot when clicked.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot

internal class DialerActivityOnCreateClosure1x7x10x1(
    private val activity: DialerActivity,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when the snapshot, its links or the top-up URL is null.
        val topUpUrl = accountSnapshot.value?.links?.topUpUrl ?: return
        activity.openUrl(topUpUrl)
    }
}
