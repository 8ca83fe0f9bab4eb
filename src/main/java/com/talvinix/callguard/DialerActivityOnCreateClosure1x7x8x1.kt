/*
 * Wraps the refresh function as a click handler that returns Unit and discards whatever value the
 * function returns.
 */
package com.talvinix.callguard

internal class DialerActivityOnCreateClosure1x7x8x1(
    private val refreshLiveAccount: () -> Any,
) : () -> Unit {
    override fun invoke() {
        refreshLiveAccount()
    }
}
