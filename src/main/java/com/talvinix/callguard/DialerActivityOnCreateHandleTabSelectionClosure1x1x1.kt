/*
 * Handles a tab tap. Contacts opens the system contacts app through the activity and leaves
 * selectedTab unchanged. Recents selects the tab and records the view time. Any other tab is
 * simply selected.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateHandleTabSelectionClosure1x1x1(
    private val activity: DialerActivity,
    private val markRecentsViewed: () -> Unit,
    private val selectedTab: MutableState<PhoneTab>,
) : (PhoneTab) -> Unit {
    override fun invoke(tab: PhoneTab) {
        when (tab) {
            PhoneTab.CONTACTS -> activity.openSystemContacts()
            PhoneTab.RECENTS -> {
                selectedTab.value = PhoneTab.RECENTS
                markRecentsViewed()
            }
            else -> selectedTab.value = tab
        }
    }
}
