package com.talvinix.callguard

import androidx.compose.runtime.MutableState

/** Stores the result of the contacts permission request. */
internal class DialerActivityOnCreateContactsPermissionLauncherClosure1x1x1(
    private val contactsPermissionGranted: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        contactsPermissionGranted.value = granted
    }
}
