/*
 * Starts the AI voicemail carrier detection flow as a (Boolean) -> Unit callback. It first resets
 * the shared Compose states for the setup flow and can also wipe the saved carrier choice. It then
 * launches a coroutine in authScope that looks up the carrier off the main thread and writes the
 * result back into those same states.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DialerActivityOnCreateStartAiVoicemailCarrierDetectionFlowClosure1x1(
    private val app: CallGuardApplication,
    private val authScope: CoroutineScope,
    private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
    private val isDetectingAiVoicemailCarrier: MutableState<Boolean>,
    private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
    private val detectedAiVoicemailCarrierId: MutableState<String?>,
    private val aiVoicemailSetupStatusMessage: MutableState<String?>,
    private val showAiVoicemailSetupResultDialog: MutableState<Boolean>,
    private val awaitingAiVoicemailSetupResult: MutableState<Boolean>,
    private val selectedAiVoicemailCarrierId: MutableState<String>,
    private val aiVoicemailCarrierVerified: MutableState<Boolean>,
    private val activity: DialerActivity
) : (Boolean) -> Unit {
    override fun invoke(clearSaved: Boolean) {
        // All flags are reset before the launch so the UI shows the detecting state at once and no
        // stale message, chooser or result dialog from an earlier run remains.
        isAiVoicemailSetupFlowOpen.value = true
        isDetectingAiVoicemailCarrier.value = true
        showAiVoicemailCarrierChooser.value = false
        detectedAiVoicemailCarrierId.value = null
        aiVoicemailSetupStatusMessage.value = null
        showAiVoicemailSetupResultDialog.value = false
        awaitingAiVoicemailSetupResult.value = false
        // When clearSaved is true, both the in-memory selection and the persisted preferences are
        // cleared, so a previously verified carrier is forgotten.
        if (clearSaved) {
            selectedAiVoicemailCarrierId.value = ""
            aiVoicemailCarrierVerified.value = false
            app.container.appPreferences.aiVoicemailCarrierId = ""
            app.container.appPreferences.aiVoicemailCarrierVerified = false
        }
        authScope.launch {
            delay(900L)
            // Detection runs on Dispatchers.Default with the activity and returns a carrier or
            // null; the state writes below resume on authScope's own dispatcher.
            val carrier: AiVoicemailCarrier? = withContext(
                Dispatchers.Default,
                DialerActivityOnCreateStartAiVoicemailCarrierDetectionFlowDetectedCarrierClosure1x1x1x1(activity)
            )
            detectedAiVoicemailCarrierId.value = carrier?.id
            // A null result opens the manual chooser with a prompt; a detected carrier keeps the
            // chooser hidden and the message cleared.
            showAiVoicemailCarrierChooser.value = carrier == null
            aiVoicemailSetupStatusMessage.value = if (carrier == null) {
                "We couldn't detect your carrier automatically. Choose it below."
            } else {
                null
            }
            // The detecting flag is cleared last, after the result fields have been written.
            isDetectingAiVoicemailCarrier.value = false
        }
    }
}
