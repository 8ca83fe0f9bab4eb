/*
 * Describes one selectable visual style for the call app as an immutable value: a colour mode, a
 * light and a dark Material 3 colour scheme, corner radii, optional gradients, surface and border
 * alpha levels, and sizes and spacing for the keypad, call screens, lists and text scale.
 */
package com.talvinix.callguard.ui.looks

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * As a data class it gets copy(), so a variant can change one field, such as typographyScale, and
 * keep the rest; the three gradient lists are nullable, so readers must handle null.
 */
data class CallGuardLook(
    val id: String,
    val displayName: String,
    val description: String,
    val colorMode: LookColorMode,
    val lightColors: ColorScheme,
    val darkColors: ColorScheme,
    val cornerSmall: Dp,
    val cornerMedium: Dp,
    val cornerLarge: Dp,
    val cornerExtraLarge: Dp,
    val backgroundGradient: List<Color>?,
    val callScreenGradient: List<Color>?,
    val cardSurfaceAlpha: Float,
    val cardTonalElevation: Dp,
    val cardShadowElevation: Dp,
    val cardBorderAlpha: Float,
    val bottomNavSurfaceAlpha: Float,
    val primaryButtonGradient: List<Color>?,
    val primaryButtonGlowAlpha: Float,
    val keypadKeyMaxSize: Dp,
    val keypadKeyGap: Dp,
    val keypadKeySurfaceAlpha: Float,
    val keypadKeyBorderAlpha: Float,
    val keypadDigitScale: Float,
    val dialCallButtonSize: Dp,
    val incomingAiButtonHeight: Dp,
    val incomingActionSpacing: Dp,
    val callControlButtonSize: Dp,
    val inCallTrayCornerRadius: Dp,
    val inCallTraySurfaceAlpha: Float,
    val inCallDialpadKeySize: Dp,
    val listRowVerticalPadding: Dp,
    val listDividerAlpha: Float,
    val screenHorizontalPadding: Dp,
    val sectionSpacing: Dp,
    val typographyScale: Float,
)
