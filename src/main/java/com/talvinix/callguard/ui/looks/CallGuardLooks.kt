/*
 * Defines the two preset looks as CallGuardLook values that bundle color schemes, corner radii,
 * gradients, alpha levels and component sizes, plus extensions that turn a look into Material
 * theme parts and drawing helpers. A stored id goes through findById to a preset, and
 * LocalCallGuardLook hands that preset to composables. Callers should pass the result of
 * resolveDarkTheme into colorScheme, so a forced mode overrides the device setting. The scrim and
 * container helpers branch on the id "translucent" rather than on the look's alpha or gradient
 * fields.
 */
package com.talvinix.callguard.ui.looks

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

object CallGuardLooks {
    /**
     * Follows the system dark setting and has no gradients. Its surfaces are fully opaque, and its
     * border and glow alphas are zero, so lookGlow adds no shadow.
     */
    val Classic = CallGuardLook(
        id = "classic",
        displayName = "Classic",
        description = "Solid surfaces and the standard CallGuard blue.",
        colorMode = LookColorMode.SYSTEM,
        lightColors = lightColorScheme(
            primary = Color(0xFF1565C0),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFD6E3FF),
            onPrimaryContainer = Color(0xFF001B3E),
            secondary = Color(0xFF2E7D32),
            onSecondary = Color.White,
            error = Color(0xFFC62828),
            background = Color(0xFFF8F9FC),
            onBackground = Color(0xFF1A1C1E),
            surface = Color.White,
            onSurface = Color(0xFF1A1C1E),
        ),
        darkColors = darkColorScheme(
            primary = Color(0xFFA9C7FF),
            onPrimary = Color(0xFF003063),
            primaryContainer = Color(0xFF00468B),
            onPrimaryContainer = Color(0xFFD6E3FF),
            secondary = Color(0xFF8FD694),
            onSecondary = Color(0xFF00390A),
            error = Color(0xFFFFB4AB),
            background = Color(0xFF111318),
            onBackground = Color(0xFFE2E2E6),
            surface = Color(0xFF1A1C20),
            onSurface = Color(0xFFE2E2E6),
        ),
        cornerSmall = 8.dp,
        cornerMedium = 12.dp,
        cornerLarge = 16.dp,
        cornerExtraLarge = 28.dp,
        backgroundGradient = null,
        callScreenGradient = null,
        cardSurfaceAlpha = 1f,
        cardTonalElevation = 1.dp,
        cardShadowElevation = 1.dp,
        cardBorderAlpha = 0f,
        bottomNavSurfaceAlpha = 1f,
        primaryButtonGradient = null,
        primaryButtonGlowAlpha = 0f,
        keypadKeyMaxSize = 80.dp,
        keypadKeyGap = 12.dp,
        keypadKeySurfaceAlpha = 1f,
        keypadKeyBorderAlpha = 0f,
        keypadDigitScale = 1f,
        dialCallButtonSize = 72.dp,
        incomingAiButtonHeight = 52.dp,
        incomingActionSpacing = 16.dp,
        callControlButtonSize = 64.dp,
        inCallTrayCornerRadius = 24.dp,
        inCallTraySurfaceAlpha = 1f,
        inCallDialpadKeySize = 64.dp,
        listRowVerticalPadding = 12.dp,
        listDividerAlpha = 0.12f,
        screenHorizontalPadding = 16.dp,
        sectionSpacing = 16.dp,
        typographyScale = 1f,
    )

    /**
     * Forced to DARK, so resolveDarkTheme always picks darkColors and lightColors is reached only
     * when a caller passes false to colorScheme directly. Its surface and container colors carry
     * partial alpha in their top byte, so panels let the gradient show through.
     */
    val Translucent = CallGuardLook(
        id = "translucent",
        displayName = "Translucent",
        description = "Glass-like panels over a deep gradient and your wallpaper.",
        colorMode = LookColorMode.DARK,
        lightColors = lightColorScheme(
            primary = Color(0xFF00838F),
            onPrimary = Color.White,
            primaryContainer = Color(0xCCB2EBF2),
            onPrimaryContainer = Color(0xFF002022),
            secondary = Color(0xFF6A1B9A),
            onSecondary = Color.White,
            error = Color(0xFFC62828),
            background = Color(0xFFEFF7F8),
            onBackground = Color(0xFF161D1E),
            surface = Color(0xB3FFFFFF),
            onSurface = Color(0xFF161D1E),
        ),
        darkColors = darkColorScheme(
            primary = Color(0xFF4DD0E1),
            onPrimary = Color(0xFF00363D),
            primaryContainer = Color(0x99006874),
            onPrimaryContainer = Color(0xFFB2EBF2),
            secondary = Color(0xFFCE93D8),
            onSecondary = Color(0xFF38004A),
            error = Color(0xFFFFB4AB),
            background = Color(0xFF0B1A2A),
            onBackground = Color(0xFFE0F2F5),
            surface = Color(0x991B2B3C),
            onSurface = Color(0xFFE0F2F5),
        ),
        cornerSmall = 12.dp,
        cornerMedium = 18.dp,
        cornerLarge = 24.dp,
        cornerExtraLarge = 32.dp,
        backgroundGradient = listOf(Color(0xFF0B1A2A), Color(0xFF123A52), Color(0xFF2A1B3D)),
        callScreenGradient = listOf(Color(0xFF0B1A2A), Color(0xFF1B3A5C), Color(0xFF3A1F4F)),
        cardSurfaceAlpha = 0.62f,
        cardTonalElevation = 0.dp,
        cardShadowElevation = 0.dp,
        cardBorderAlpha = 0.24f,
        bottomNavSurfaceAlpha = 0.7f,
        primaryButtonGradient = listOf(Color(0xFF26C6DA), Color(0xFF7E57C2)),
        primaryButtonGlowAlpha = 0.45f,
        keypadKeyMaxSize = 84.dp,
        keypadKeyGap = 14.dp,
        keypadKeySurfaceAlpha = 0.35f,
        keypadKeyBorderAlpha = 0.3f,
        keypadDigitScale = 1.1f,
        dialCallButtonSize = 76.dp,
        incomingAiButtonHeight = 56.dp,
        incomingActionSpacing = 20.dp,
        callControlButtonSize = 68.dp,
        inCallTrayCornerRadius = 32.dp,
        inCallTraySurfaceAlpha = 0.55f,
        inCallDialpadKeySize = 68.dp,
        listRowVerticalPadding = 14.dp,
        listDividerAlpha = 0.2f,
        screenHorizontalPadding = 20.dp,
        sectionSpacing = 20.dp,
        typographyScale = 1.05f,
    )

    /**
     * findById searches this list in this order, so a look left out of it can never be restored
     * from a stored id.
     */
    val all: List<CallGuardLook> = listOf(Classic, Translucent)

    /**
     * A null or unknown id falls back to Classic. For example, findById("translucent") returns
     * Translucent, while findById("Translucent") returns Classic because the comparison is
     * case-sensitive. If two looks share an id, the first one wins.
     */
    fun findById(id: String?): CallGuardLook = all.firstOrNull { it.id == id } ?: Classic
}

/**
 * With a static local, providing a new look recomposes the whole subtree below the provider, not
 * just the readers. Composables with no provider above them get Classic.
 */
val LocalCallGuardLook: ProvidableCompositionLocal<CallGuardLook> = staticCompositionLocalOf { CallGuardLooks.Classic }

/**
 * Only picks between the two stored schemes. The darkTheme flag should already be resolved by
 * resolveDarkTheme.
 */
fun CallGuardLook.colorScheme(darkTheme: Boolean): ColorScheme {
    return if (darkTheme) darkColors else lightColors
}

/**
 * The system flag is read only for SYSTEM; LIGHT and DARK ignore it.
 */
fun CallGuardLook.resolveDarkTheme(systemDarkTheme: Boolean): Boolean {
    return when (colorMode) {
        LookColorMode.SYSTEM -> systemDarkTheme
        LookColorMode.LIGHT -> false
        LookColorMode.DARK -> true
    }
}

/**
 * Only the four corner tokens are mapped. extraSmall is not passed, so it keeps the Shapes
 * default.
 */
fun CallGuardLook.shapes(): Shapes {
    return Shapes(
        small = RoundedCornerShape(cornerSmall),
        medium = RoundedCornerShape(cornerMedium),
        large = RoundedCornerShape(cornerLarge),
        extraLarge = RoundedCornerShape(cornerExtraLarge)
    )
}

/**
 * For Translucent this is a linear gradient through its two colors across the drawn bounds.
 * Classic has no gradient, so it returns SolidColor(fallback).
 */
fun CallGuardLook.primaryActionBrush(fallback: Color): Brush {
    return primaryButtonGradient?.let { Brush.linearGradient(it) } ?: SolidColor(fallback)
}

/**
 * Matches on the id string alone, so a new glass-style look under another id gets the opaque-look
 * branches below.
 */
fun CallGuardLook.isTranslucentLook(): Boolean = id == "translucent"

// Black scrim stops (top, middle, bottom) laid over the wallpaper
fun CallGuardLook.wallpaperShadowScrim(): List<Color> {
    // The translucent stops are much lighter, which lets more of the wallpaper through under the
    // glass panels.
    return if (isTranslucentLook()) {
        listOf(
            Color(0x52000000),
            Color(0x14000000),
            Color(0x70000000)
        )
    } else {
        listOf(
            Color(0xCC000000),
            Color(0x5C000000),
            Color(0xD1000000)
        )
    }
}

/**
 * Each stop replaces the given color's own alpha. For example, a fully opaque background becomes
 * 5% alpha at the top under Translucent, or 18% otherwise.
 */
fun CallGuardLook.wallpaperTintScrim(background: Color, primaryContainer: Color): List<Color> {
    return if (isTranslucentLook()) {
        listOf(
            background.copy(alpha = 0.05f),
            primaryContainer.copy(alpha = 0.03f),
            background.copy(alpha = 0.08f)
        )
    } else {
        listOf(
            background.copy(alpha = 0.18f),
            primaryContainer.copy(alpha = 0.12f),
            background.copy(alpha = 0.24f)
        )
    }
}

/**
 * Scales the existing alpha and clamps it. For example, base alpha 0.6 with multiplier 0.5 gives
 * 0.3, multiplier 2 gives 1.2 clamped to 1.0, and a negative multiplier gives 0. Other looks get
 * base back unchanged, whatever the multiplier.
 */
fun CallGuardLook.translucentContainer(base: Color, alphaMultiplier: Float): Color {
    return if (isTranslucentLook()) {
        base.copy(alpha = (base.alpha * alphaMultiplier).coerceIn(0f, 1f))
    } else {
        base
    }
}

/**
 * Draws a tinted shadow at a fixed 16.dp elevation, with the look's glow alpha replacing the
 * color's own alpha for both ambient and spot. At zero alpha it returns the receiver unchanged, so
 * no shadow layer is added.
 */
fun Modifier.lookGlow(
    look: CallGuardLook,
    shape: Shape,
    color: Color
): Modifier {
    return if (look.primaryButtonGlowAlpha > 0f) {
        shadow(
            elevation = 16.dp,
            shape = shape,
            ambientColor = color.copy(alpha = look.primaryButtonGlowAlpha),
            spotColor = color.copy(alpha = look.primaryButtonGlowAlpha)
        )
    } else {
        this
    }
}
