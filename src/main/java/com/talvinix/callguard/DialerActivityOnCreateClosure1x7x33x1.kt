/*
 * Forwards a tapped phone number unchanged to the call-placing function captured at construction.
 */
package com.talvinix.callguard

internal class DialerActivityOnCreateClosure1x7x33x1(
    private val attemptPlaceCall: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(phoneNumber: String) {
        attemptPlaceCall(phoneNumber)
    }
}
