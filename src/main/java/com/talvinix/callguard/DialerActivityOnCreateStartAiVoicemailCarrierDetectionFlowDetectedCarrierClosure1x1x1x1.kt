/*
 * Wraps detectSupportedAiVoicemailCarrier as a suspend function. The scope argument is ignored,
 * and the carrier detected for the activity, or null, is returned.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier
import com.talvinix.callguard.data.voicemail.detectSupportedAiVoicemailCarrier
import kotlinx.coroutines.CoroutineScope

internal class DialerActivityOnCreateStartAiVoicemailCarrierDetectionFlowDetectedCarrierClosure1x1x1x1(
    private val activity: DialerActivity,
) : suspend (CoroutineScope) -> AiVoicemailCarrier? {
    override suspend fun invoke(scope: CoroutineScope): AiVoicemailCarrier? = detectSupportedAiVoicemailCarrier(activity)
}
