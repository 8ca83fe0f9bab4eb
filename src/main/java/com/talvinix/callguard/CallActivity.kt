package com.talvinix.callguard

internal fun normalizePhoneNumber(value: String): String {
    val trimmed = value.trim()
    if (trimmed.startsWith("+")) {
        val digitsAfterPlus = trimmed.drop(1).filter(Char::isDigit)
        return "+$digitsAfterPlus"
    }

    return trimmed.filter { it.isDigit() || it == '*' || it == '#' }
}
