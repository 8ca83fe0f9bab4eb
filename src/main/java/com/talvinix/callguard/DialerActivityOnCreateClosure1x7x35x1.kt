/*
 * Click handler that calls the activity's openSystemContacts and does nothing else.
 */
package com.talvinix.callguard

internal class DialerActivityOnCreateClosure1x7x35x1(
    private val activity: DialerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openSystemContacts()
    }
}
