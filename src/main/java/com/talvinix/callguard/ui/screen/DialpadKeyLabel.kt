/*
 * Composable row content that shows one dialpad digit, turned from a Char into a one-character
 * String.
 */
package com.talvinix.callguard.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class DialpadKeyLabel(
    private val digit: Char,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The size comes from the theme's titleLarge style, and only the weight is overridden to
        // SemiBold.
        Text(
            text = digit.toString(),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
