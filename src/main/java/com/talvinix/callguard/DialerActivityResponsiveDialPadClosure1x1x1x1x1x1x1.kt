/*
 * Dial-pad key click handler that sends its key's digit string to onDigit when invoked.
 */
package com.talvinix.callguard

internal class DialerActivityResponsiveDialPadClosure1x1x1x1x1x1x1(
    private val onDigit: (String) -> Unit,
    private val key: DialPadKey,
) : Function0<Unit> {
    override fun invoke() {
        onDigit(key.digit)
    }
}
