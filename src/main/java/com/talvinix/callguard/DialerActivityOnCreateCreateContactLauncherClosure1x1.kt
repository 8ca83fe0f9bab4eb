/*
 * Result callback for the contact-editor launch that clears the launching flag and re-reads
 * whether contacts permission is currently granted.
 */
package com.talvinix.callguard

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateCreateContactLauncherClosure1x1(
    private val app: CallGuardApplication,
    private val isLaunchingContactEditorState: MutableState<Boolean>,
    private val contactsPermissionGrantedState: MutableState<Boolean>,
) : (ActivityResult) -> Unit {
    override fun invoke(ignored: ActivityResult) {
        isLaunchingContactEditorState.value = false
        // The launcher's result is ignored, so the repository's current answer is the only source
        // for the stored permission flag.
        contactsPermissionGrantedState.value = app.container.contactsRepository.hasPermission()
    }
}
