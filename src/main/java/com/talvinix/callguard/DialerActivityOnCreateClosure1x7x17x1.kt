/*
 * Wraps the background-clearing function as a Unit callback and drops its return value.
 */
package com.talvinix.callguard

internal class DialerActivityOnCreateClosure1x7x17x1(
    private val clearIncomingCallBackground: () -> Any,
) : () -> Unit {
    override fun invoke() {
        clearIncomingCallBackground.invoke()
    }
}
