/*
 * Builds one settings row for the call screening role. It passes the search icon, text, the grant
 * flag, an "Enable" label and the request callback to SettingRow by position, so argument order
 * must match SettingRow's parameters.
 */
package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable

internal class DialerActivitySettingsScreenClosure2x15(
    private val callScreeningRoleGranted: Boolean,
    private val onRequestCallScreening: () -> Unit,
) {
    /**
     * The itemScope argument lets an instance be called from a lazy list item block, though the
     * row itself never reads it.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        SettingRow(
            Icons.Rounded.Search,
            "Call screening",
            "Allows suspicious and incoming calls to be screened by CallGuard.",
            callScreeningRoleGranted,
            "Enable",
            onRequestCallScreening
        )
    }
}
