package com.talvinix.callguard

/**
 * Two sections of the recents screen, calls and summaries, with labels.
 */
internal enum class RecentSectionTab(val label: String) {
    CALLS("Calls"),
    SUMMARIES("Summaries"),
}
