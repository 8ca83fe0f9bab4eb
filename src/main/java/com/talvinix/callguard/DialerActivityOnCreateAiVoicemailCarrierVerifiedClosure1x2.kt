/*
 * Seeds a Compose state with the carrier-verified flag for AI voicemail, read from app preferences
 * each time it is invoked.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DialerActivityOnCreateAiVoicemailCarrierVerifiedClosure1x2(
    private val app: CallGuardApplication,
) : () -> MutableState<Boolean> {
    /**
     * Later changes to the returned state are not written back to preferences by this class.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(app.container.appPreferences.aiVoicemailCarrierVerified)
}
