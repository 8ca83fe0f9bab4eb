/*
 * Loads phone contacts that match the current query into shared Compose state. The contacts list
 * and loading flag are written back through the delegated properties, so any composable reading
 * them sees the result.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.talvinix.callguard.data.contacts.ContactsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DialerActivityOnCreateClosure1x2(
    contactsPermissionGrantedState: MutableState<Boolean>,
    contactsState: MutableState<List<ContactsRepository.PhoneContact>>,
    contactsLoadingState: MutableState<Boolean>,
    private val app: CallGuardApplication,
    contactQueryState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    private val contactsPermissionGranted by contactsPermissionGrantedState
    private var contacts by contactsState
    private var contactsLoading by contactsLoadingState
    private val contactQuery by contactQueryState

    override suspend fun invoke(scope: CoroutineScope) {
        // Without permission the list is cleared and the loading flag is left as it was, so no
        // query runs.
        if (!contactsPermissionGranted) {
            contacts = emptyList()
            return
        }
        contactsLoading = true
        // The lookup runs on the IO dispatcher, and the call suspends until it returns. The result
        // is then assigned on the caller's context, which keeps state writes off the IO thread.
        contacts = withContext(Dispatchers.IO) {
            app.container.contactsRepository
                .listPhoneContacts(contactQuery)
        }
        // The flag is cleared only after the new list has been stored.
        contactsLoading = false
    }
}
