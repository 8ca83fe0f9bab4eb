package com.talvinix.callguard

private enum class RecentSectionTab(val label: String) {
    CALLS("Calls"),
    SUMMARIES("Summaries"),
}
