/*
 * Draws the Account settings accordion header. It is shown expanded only while the shared
 * expandedSectionId state holds the ACCOUNT section's id.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class DialerActivitySettingsScreenClosure2x1(
    private val expandedSectionId: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val accountExpanded = expandedSectionId.value == SettingsAccordionSection.ACCOUNT.id
        // The toggle lambda is remembered per state object, so recompositions reuse it. It hands
        // both the state and ACCOUNT to toggleSection.
        val onToggle: () -> Unit = remember(expandedSectionId) {
            { toggleSection(expandedSectionId, SettingsAccordionSection.ACCOUNT) }
        }
        SettingsSectionHeader(
            title = "Account & credits",
            subtitle = "Google sign-in connects this phone to live CallGuard sessions and website-managed credits.",
            expanded = accountExpanded,
            onToggle = onToggle,
        )
    }
}
