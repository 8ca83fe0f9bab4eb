/*
 * Stands in for the system contacts provider and answers queries from a list held in memory. A
 * path starting with "phone_lookup" matches an entry when its digits end with the last ten digits
 * asked for. Any other query treats the first selection argument as a name or number substring and
 * the third as a bare digit substring. Results are sorted by name and returned as a MatrixCursor
 * that fills each requested column. install replaces the list and registers the provider under the
 * contacts authority.
 */
package com.talvinix.callguard

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import org.robolectric.Robolectric

/**
 * The phone's contacts as the tests give them: answers the phone-lookup and phone-number queries
 * that ContactsRepository makes (a LIKE filter on name or number, digits matched without formatting).
 */
class FakeContactsProvider : ContentProvider() {
    /**
     * One contact row, with its id, display name and number as the provider reports them.
     */
    data class Entry(val id: Long, val name: String, val number: String)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // With no projection, the cursor has the display-name column alone.
        val columns = projection ?: arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
        val matches = if (uri.pathSegments.firstOrNull() == "phone_lookup") {
            val wanted = uri.lastPathSegment.orEmpty().filter(Char::isDigit)
            // Example: a lookup of "+15550100001" keeps "5550100001", which matches an entry
            // stored as "(555) 010-0001". An empty lookup matches nothing, even though
            // endsWith("") is true.
            entries.filter { it.number.filter(Char::isDigit).endsWith(wanted.takeLast(10)) && wanted.isNotEmpty() }
        } else {
            // The LIKE wildcards are trimmed away. An empty or missing query returns every entry.
            val query = selectionArgs?.firstOrNull()?.trim('%').orEmpty()
            // The third selection argument is the number's digits. It is tried against each
            // entry's number with formatting removed.
            val digits = selectionArgs?.getOrNull(2)?.trim('%').orEmpty()
            entries.filter { entry ->
                query.isEmpty() ||
                    entry.name.contains(query, ignoreCase = true) ||
                    entry.number.contains(query) ||
                    (digits.isNotEmpty() && entry.number.filter { it.isDigit() }.contains(digits))
            }.sortedBy { it.name.lowercase() }
        }
        return MatrixCursor(columns).apply {
            matches.forEach { entry ->
                addRow(columns.map { column ->
                    when (column) {
                        // CONTACT_ID gets the id and NUMBER gets the number. Any other column,
                        // such as the display name, gets the name.
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID -> entry.id
                        ContactsContract.CommonDataKinds.Phone.NUMBER -> entry.number
                        else -> entry.name
                    }
                })
            }
        }
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Writes are not supported: insert returns null, and delete and update change no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * The list sits in the companion object, so it is shared by every provider instance and
         * survives between tests until install clears it.
         */
        val entries = mutableListOf<Entry>()

        fun install(vararg contacts: Entry) {
            entries.clear()
            entries += contacts
            // Registers the provider under ContactsContract.AUTHORITY, so the app's resolver
            // queries reach this class.
            Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
        }
    }
}
