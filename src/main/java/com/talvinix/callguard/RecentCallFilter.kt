package com.talvinix.callguard

private enum class RecentCallFilter(val label: String) {
    ALL("All"),
    MISSED("Missed"),
}
