/*
 * Holds the intent extra key naming a summary handoff to open.
 */
package com.talvinix.callguard

object DialerNavigationExtras {
    const val EXTRA_OPEN_SUMMARY_HANDOFF_ID: String = "com.talvinix.callguard.extra.OPEN_SUMMARY_HANDOFF_ID"
}
