/*
 * No-op callback, kept as one shared object because it holds no state.
 */
package com.talvinix.callguard

internal object DialerActivityOnCreateClosure1x7x11 : () -> Unit {
    override fun invoke() = Unit
}
