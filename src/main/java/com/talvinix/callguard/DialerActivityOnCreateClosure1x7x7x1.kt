/*
 * Sign-out button handler that calls the captured sign-out function with a fixed message string as
 * its argument.
 */
package com.talvinix.callguard

internal class DialerActivityOnCreateClosure1x7x7x1(
    private val signOutOfCallGuard: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        signOutOfCallGuard(
            "Signed out.",
        )
    }
}
