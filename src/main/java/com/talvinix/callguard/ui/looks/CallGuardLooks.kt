package com.talvinix.callguard.ui.looks

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

val LocalCallGuardLook: ProvidableCompositionLocal<CallGuardLook> = staticCompositionLocalOf { CallGuardLooks.Classic }

fun CallGuardLook.colorScheme(darkTheme: Boolean): ColorScheme {
    return if (darkTheme) darkColors else lightColors
}

fun CallGuardLook.resolveDarkTheme(systemDarkTheme: Boolean): Boolean {
    return when (colorMode) {
        LookColorMode.SYSTEM -> systemDarkTheme
        LookColorMode.LIGHT -> false
        LookColorMode.DARK -> true
    }
}

fun CallGuardLook.shapes(): Shapes {
    return Shapes(
        small = RoundedCornerShape(cornerSmall),
        medium = RoundedCornerShape(cornerMedium),
        large = RoundedCornerShape(cornerLarge),
        extraLarge = RoundedCornerShape(cornerExtraLarge)
    )
}

fun CallGuardLook.primaryActionBrush(fallback: Color): Brush {
    return primaryButtonGradient?.let { Brush.linearGradient(it) } ?: SolidColor(fallback)
}

fun CallGuardLook.isTranslucentLook(): Boolean = id == "translucent"

// Black scrim stops (top, middle, bottom) laid over the wallpaper
fun CallGuardLook.wallpaperShadowScrim(): List<Color> {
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

fun CallGuardLook.translucentContainer(base: Color, alphaMultiplier: Float): Color {
    return if (isTranslucentLook()) {
        base.copy(alpha = (base.alpha * alphaMultiplier).coerceIn(0f, 1f))
    } else {
        base
    }
}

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
