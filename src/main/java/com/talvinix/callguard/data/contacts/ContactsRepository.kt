/*
 * Reads the device contacts through the platform contacts provider, guarded by a READ_CONTACTS
 * permission check. lookupDisplayName resolves a single number to a contact name through the
 * phone-lookup filter URI, and isInContacts reduces that to a yes or no answer. listPhoneContacts
 * queries phone data rows, optionally filtered by a name or number substring and sorted by name
 * ignoring case. It then drops blank numbers and duplicates before trimming the result to a limit.
 * The query methods return null, false or an empty list without querying when permission is not
 * granted.
 */
@file:JvmName("ContactsRepositoryKt")

package com.talvinix.callguard.data.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

/**
 * Holds only the Context used for the permission check and content resolver, and no results are
 * cached between calls.
 */
class ContactsRepository(private val context: Context) {
    data class PhoneContact(
        val contactId: Long,
        val displayName: String,
        val phoneNumber: String,
    )

    fun hasPermission(): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CONTACTS,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns null when permission is missing, the number is null or blank, the provider returns
     * no cursor, or no contact matches; otherwise it returns the first matching row's display
     * name.
     */
    fun lookupDisplayName(phoneNumber: String?): String? {
        if (!hasPermission() || phoneNumber.isNullOrBlank()) return null
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber)
        )
        val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
        // use closes the cursor even if reading throws, and column 0 is the only column because
        // the projection has one entry.
        return context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    /**
     * Because this relies on lookupDisplayName, a missing permission reads as not a contact rather
     * than as an error.
     */
    fun isInContacts(phoneNumber: String?): Boolean = lookupDisplayName(phoneNumber) != null

    /**
     * The limit is applied after filtering and de-duplication, so it counts distinct entries, and
     * a blank query lists every phone row.
     */
    fun listPhoneContacts(query: String = "", limit: Int = 250): List<PhoneContact> {
        if (!hasPermission()) return emptyList()

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        val trimmedQuery = query.trim()
        val digitsOnly = trimmedQuery.filter { it.isDigit() }
        val selection = buildString {
            if (trimmedQuery.isNotBlank()) {
                append("${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY} LIKE ?")
                append(" OR ${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ?")
                // Example: the query "(555) 12" gives digitsOnly "55512", and a stored "+1 (555)
                // 123-4567" strips to "15551234567", which contains it even though the raw text
                // does not.
                if (digitsOnly.isNotBlank()) {
                    // Also match the stored number with its formatting characters stripped.
                    append(
                        " OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(${ContactsContract.CommonDataKinds.Phone.NUMBER}, '(', ''), ')', ''), '-', ''), ' ', ''), '+', '') LIKE ?"
                    )
                }
            }
        }.ifBlank { null }
        // The arguments must line up one-to-one with the ? placeholders above: two for name and
        // number, and a third only when the digits clause was appended.
        val selectionArgs = if (trimmedQuery.isBlank()) {
            null
        } else {
            buildList {
                add("%$trimmedQuery%")
                add("%$trimmedQuery%")
                if (digitsOnly.isNotBlank()) add("%$digitsOnly%")
            }.toTypedArray()
        }

        val contacts = mutableListOf<PhoneContact>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY} COLLATE NOCASE ASC"
        )?.use { cursor ->
            val contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY)
            val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                val number = cursor.getString(numberIndex).orEmpty().trim()
                // Rows with no number are skipped rather than listed without one.
                if (number.isBlank()) continue
                // A contact with a blank name is listed under its number instead.
                contacts += PhoneContact(
                    contactId = cursor.getLong(contactIdIndex),
                    displayName = cursor.getString(nameIndex).orEmpty().ifBlank { number },
                    phoneNumber = number,
                )
            }
        }

        // One contact can hold the same number in several data rows, and keying on contactId plus
        // the exact number text keeps only the first in sort order, while differently formatted
        // copies stay separate.
        return contacts
            .distinctBy { "${it.contactId}:${it.phoneNumber}" }
            .take(limit)
    }
}

private inline fun <T> Cursor?.useCursor(block: (Cursor) -> T): T? = this?.use(block)
