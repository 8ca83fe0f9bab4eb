/*
 * Dismisses the setup result dialog and leaves the verification state, the flow and the
 * preferences unchanged.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateClosure1x7x26x1(
    private val showAiVoicemailSetupResultDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAiVoicemailSetupResultDialog.value = false
    }
}
