/*
 * Draws the App Wallpaper settings accordion header with 18.dp of top padding. It is expanded only
 * while the shared expandedSectionId state holds the BACKGROUND section's id.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class DialerActivitySettingsScreenClosure2x11(
    private val expandedSectionId: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val wallpaperExpanded = expandedSectionId.value == SettingsAccordionSection.BACKGROUND.id
        // Remembered per state object so each recomposition reuses the same toggle, which passes
        // the state and BACKGROUND to toggleSection.
        val onToggle: () -> Unit = remember(expandedSectionId) {
            { toggleSection(expandedSectionId, SettingsAccordionSection.BACKGROUND) }
        }
        SettingsSectionHeader(
            title = "App Wallpaper",
            subtitle = "Describe a vertical background image for the app and incoming call screens. CallGuard will generate it and save it on this phone.",
            expanded = wallpaperExpanded,
            onToggle = onToggle,
            topPadding = 18.dp,
        )
    }
}
