/*
 * Draws the collapsible header for the Characters settings section, reading and toggling the
 * shared expandedSectionId state.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class DialerActivitySettingsScreenClosure2x5(
    private val expandedSectionId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Open only while the shared state holds the CHARACTERS id; null or any other section's id
        // shows it collapsed.
        val expanded = expandedSectionId.value == SettingsAccordionSection.CHARACTERS.id
        // A tap hands the shared state to toggleSection for this section.
        SettingsSectionHeader(
            title = "Characters",
            subtitle = "Choose which AI character CallGuard should use for AI handoffs and AI callbacks. Unconfigured slots fall back to Farmer Joe for now.",
            expanded = expanded,
            onToggle = { toggleSection(expandedSectionId, SettingsAccordionSection.CHARACTERS) },
            topPadding = 18.dp,
        )
    }
}
