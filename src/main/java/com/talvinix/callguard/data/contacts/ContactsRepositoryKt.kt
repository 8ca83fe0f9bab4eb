@file:JvmName("ContactsRepositoryKt")

package com.talvinix.callguard.data.contacts

import android.database.Cursor

private inline fun <T> Cursor?.useCursor(block: (Cursor) -> T): T? = this?.use(block)
