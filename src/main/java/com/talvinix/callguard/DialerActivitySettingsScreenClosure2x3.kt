/*
 * Renders the collapsible carrier setup header. It counts as expanded when the shared
 * expandedSectionId holds the CARRIER id, and a tap passes that same state to toggleSection.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class DialerActivitySettingsScreenClosure2x3(
    private val expandedSectionId: MutableState<String?>,
    private val hasVerifiedAiVoicemailSetup: Boolean,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The toggle lambda is remembered with the state object as its key, so it is rebuilt only
        // when a different MutableState is passed in. The header keeps an error tint until
        // hasVerifiedAiVoicemailSetup is true.
        SettingsSectionHeader(
            title = "Set up carrier",
            subtitle = "Set up carrier busy forwarding so Ignore with AI sends declined calls to the CallGuard AI line while normal missed calls keep using carrier voicemail.",
            expanded = expandedSectionId.value == SettingsAccordionSection.CARRIER.id,
            onToggle = remember(expandedSectionId) {
                { toggleSection(expandedSectionId, SettingsAccordionSection.CARRIER) }
            },
            statusTint = if (hasVerifiedAiVoicemailSetup) null else MaterialTheme.colorScheme.error,
            topPadding = 18.dp,
        )
    }
}
