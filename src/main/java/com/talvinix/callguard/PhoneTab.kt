/*
 * Tabs of the phone screen, each carrying its display label.
 */
package com.talvinix.callguard

enum class PhoneTab(val label: String) {
    KEYPAD("Keypad"),
    CONTACTS("Contacts"),
    RECENTS("Recents"),
    SETTINGS("Settings"),
}
