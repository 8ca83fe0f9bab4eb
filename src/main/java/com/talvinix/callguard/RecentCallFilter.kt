package com.talvinix.callguard

/**
 * Filters for the recent-calls list: all calls, or only missed ones.
 */
internal enum class RecentCallFilter(val label: String) {
    ALL("All"),
    MISSED("Missed"),
}
