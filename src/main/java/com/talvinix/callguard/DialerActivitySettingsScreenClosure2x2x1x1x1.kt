/*
 * Supplies the content of a row, the text label chosen from the captured account sync flag.
 */
package com.talvinix.callguard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DialerActivitySettingsScreenClosure2x2x1x1x1(
    private val isAccountSyncInProgress: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        Text(
            text = if (isAccountSyncInProgress) "Connecting…" else "Sign in with Google"
        )
    }
}
