/*
 * Wraps the background-generation function as a Unit callback and discards whatever it returns.
 */
package com.talvinix.callguard

internal class DialerActivityOnCreateClosure1x7x16x1(
    private val generateIncomingCallBackground: () -> Any,
) : () -> Unit {
    override fun invoke() {
        generateIncomingCallBackground.invoke()
    }
}
