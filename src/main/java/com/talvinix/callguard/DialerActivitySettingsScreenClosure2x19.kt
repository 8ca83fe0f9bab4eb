/*
 * Draws the collapsible header for the Call Behavior section. It reads the shared expanded-section
 * id to decide whether this header shows as expanded, and on tap it hands the same state and
 * BEHAVIOR to toggleSection.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/**
 * The single nullable id is shared with other headers, so at most one id value is current at a
 * time.
 */
internal class DialerActivitySettingsScreenClosure2x19(
    private val expandedSectionId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        SettingsSectionHeader(
            title = "Call Behavior",
            subtitle = "Choose how the beta build behaves during suspicious and AI-assisted calls.",
            expanded = expandedSectionId.value == SettingsAccordionSection.BEHAVIOR.id,
            onToggle = {
                toggleSection(expandedSectionId, SettingsAccordionSection.BEHAVIOR)
            },
            topPadding = 18.dp
        )
    }
}
