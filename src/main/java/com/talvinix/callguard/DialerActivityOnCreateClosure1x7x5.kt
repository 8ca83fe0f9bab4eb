/*
 * Opens the system create-contact screen filled in with the dialed number, after clearing focus
 * and hiding the keyboard. A shared flag stops repeated taps from launching the editor twice.
 */
package com.talvinix.callguard

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class DialerActivityOnCreateClosure1x7x5(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val createContactLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val activity: DialerActivity,
    private val isLaunchingContactEditor: MutableState<Boolean>,
    private val dialedNumber: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // This class never sets the flag back to false, so further taps do nothing until another
        // part of the screen resets it.
        if (!isLaunchingContactEditor.value) {
            // Set before launching, so a second tap right after already sees true.
            isLaunchingContactEditor.value = true
            focusManager.clearFocus(force = true)
            // keyboardController may be null, and then hiding is skipped.
            keyboardController?.hide()
            createContactLauncher.launch(
                activity.buildCreateContactIntent(
                    dialedNumber.value,
                ),
            )
        }
    }
}
