/*
 * Starts carrier detection with the flag set to false; the other detection handler passes true.
 */
package com.talvinix.callguard

internal class DialerActivityOnCreateClosure1x7x19x1(
    private val startAiVoicemailCarrierDetectionFlow: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        startAiVoicemailCarrierDetectionFlow(false)
    }
}
