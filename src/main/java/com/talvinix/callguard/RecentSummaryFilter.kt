package com.talvinix.callguard

/**
 * Filters for the summary list, each carrying the text shown for it.
 */
internal enum class RecentSummaryFilter(val label: String) {
    ALL_CALLS("All calls"),
    MISSED_CALLS("Missed Calls"),
    IGNORED("Ignored"),
}
