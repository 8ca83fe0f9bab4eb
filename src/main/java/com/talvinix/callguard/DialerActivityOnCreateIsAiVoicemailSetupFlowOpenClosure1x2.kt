/*
 * Creates Compose state for whether AI voicemail setup is shown, seeded from two stored preference
 * values.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * A carrier ID made only of whitespace counts as blank, so setup opens even when the verified flag
 * is true.
 */
internal class DialerActivityOnCreateIsAiVoicemailSetupFlowOpenClosure1x2(
    private val app: CallGuardApplication,
) : () -> MutableState<Boolean> {
    // Setup stays open until a carrier is chosen and verified.
    override fun invoke(): MutableState<Boolean> = mutableStateOf(
        app.container.appPreferences.aiVoicemailCarrierId.isBlank() ||
            !app.container.appPreferences.aiVoicemailCarrierVerified,
    )
}
