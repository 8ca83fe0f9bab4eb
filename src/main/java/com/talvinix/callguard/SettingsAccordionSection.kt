/*
 * Sections of the settings accordion, each identified by a stable lowercase string id.
 */
package com.talvinix.callguard

internal enum class SettingsAccordionSection(val id: String) {
    ACCOUNT("account"),
    CARRIER("carrier"),
    CHARACTERS("characters"),
    APPEARANCE("appearance"),
    BACKGROUND("background"),
    PERMISSIONS("permissions"),
    BEHAVIOR("behavior"),
}
