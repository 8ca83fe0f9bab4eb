/*
 * Filters edits to the incoming-call background prompt before they reach the change callback.
 */
package com.talvinix.callguard

internal class DialerActivitySettingsScreenClosure2x12x1x1x1x1(
    private val onIncomingCallBackgroundPromptChange: (String) -> Unit,
) : Function1<String, Unit> {
    /**
     * A 500-character value still passes, while a 501-character value is dropped without calling
     * back.
     */
    override fun invoke(value: String) {
        // Input longer than 500 characters is ignored.
        if (value.length <= 500) onIncomingCallBackgroundPromptChange(value)
    }
}
