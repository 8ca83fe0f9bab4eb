package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DialerActivityOnCreateShowAiVoicemailCarrierChooserClosure1x2(private val app: CallGuardApplication) :
    () -> MutableState<Boolean> {
    // Show the chooser when a carrier is stored but has not been verified yet.
    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(
            app.container.appPreferences.aiVoicemailCarrierId.isNotBlank() &&
                !app.container.appPreferences.aiVoicemailCarrierVerified,
        )
}
