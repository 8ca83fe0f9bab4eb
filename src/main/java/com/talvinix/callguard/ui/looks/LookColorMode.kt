/*
 * Dark-mode policy read by resolveDarkTheme: follow the system or force one mode.
 */
package com.talvinix.callguard.ui.looks

enum class LookColorMode {
    SYSTEM,
    LIGHT,
    DARK
}
