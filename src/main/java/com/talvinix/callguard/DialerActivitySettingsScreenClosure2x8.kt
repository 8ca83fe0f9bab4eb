/*
 * Draws the collapsible header for the Appearance settings section from the shared
 * expandedSectionId state.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class DialerActivitySettingsScreenClosure2x8(
    private val expandedSectionId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Null or another section's id means collapsed, so only one section reads as open at a
        // time.
        val expanded = expandedSectionId.value == SettingsAccordionSection.APPEARANCE.id
        // The header's toggle passes the shared state and APPEARANCE to toggleSection.
        SettingsSectionHeader(
            title = "Appearance",
            subtitle = "Choose how CallGuard looks. Looks only change styling — every button and action stays exactly the same.",
            expanded = expanded,
            onToggle = { toggleSection(expandedSectionId, SettingsAccordionSection.APPEARANCE) },
            topPadding = 18.dp,
        )
    }
}
