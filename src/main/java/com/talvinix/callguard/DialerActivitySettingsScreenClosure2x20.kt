/*
 * Renders one settings toggle row for AI handoff actions, shows aiAssistEnabled as its checked
 * state and passes each change straight to onToggleAiAssist without storing it.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DialerActivitySettingsScreenClosure2x20(
    private val aiAssistEnabled: Boolean,
    private val onToggleAiAssist: (Boolean) -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SettingToggleRow(
            title = "Show AI handoff actions",
            description = "Keeps the transfer-to-AI button visible on the active call screen.",
            checked = aiAssistEnabled,
            onCheckedChange = onToggleAiAssist,
        )
    }
}
