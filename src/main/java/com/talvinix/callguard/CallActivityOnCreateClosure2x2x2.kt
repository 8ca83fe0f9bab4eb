/*
 * Handles ignoring a call: it tries to silence the ringer, logs and marks an IGNORE action, warns
 * if silencing failed, and sends the call UI to the background.
 */
package com.talvinix.callguard

import android.widget.Toast
import androidx.compose.runtime.State
import com.talvinix.callguard.telecom.ActiveCallManager
import com.talvinix.callguard.telecom.ActiveCallUiState

internal class CallActivityOnCreateClosure2x2x2(
    private val app: CallGuardApplication,
    private val activity: CallActivity,
    private val uiStateHolder: State<ActiveCallUiState>
) : () -> Unit {
    override fun invoke() {
        // The ringer is silenced first and its result kept, so the warning can be shown after
        // logging.
        val ringerSilenced = ActiveCallManager.silenceRinger()
        app.container.callEventStore.updateLatestUserAction(
            phoneNumber = uiStateHolder.value.phoneNumber,
            userAction = "IGNORE"
        )
        ActiveCallManager.markUserAction("IGNORE")
        if (!ringerSilenced) {
            Toast.makeText(
                activity,
                "CallGuard sent the call screen to the background, but couldn't silence the ringer automatically.",
                Toast.LENGTH_LONG
            ).show()
        }
        // The UI is backgrounded whether or not silencing worked.
        activity.backgroundCallUi()
    }
}
