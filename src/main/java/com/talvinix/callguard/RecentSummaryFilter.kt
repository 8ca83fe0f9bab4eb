package com.talvinix.callguard

private enum class RecentSummaryFilter(val label: String) {
    ALL_CALLS("All calls"),
    MISSED_CALLS("Missed Calls"),
    IGNORED("Ignored"),
}
