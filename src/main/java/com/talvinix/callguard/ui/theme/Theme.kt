package com.talvinix.callguard.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.talvinix.callguard.ui.looks.CallGuardLook
import com.talvinix.callguard.ui.looks.CallGuardLooks
import com.talvinix.callguard.ui.looks.LocalCallGuardLook
import com.talvinix.callguard.ui.looks.colorScheme
import com.talvinix.callguard.ui.looks.resolveDarkTheme
import com.talvinix.callguard.ui.looks.shapes

/**
 * CallGuard theme. Looks are pluggable: pick one from [CallGuardLooks] (or add a new
 * [CallGuardLook]), provide the user's light/dark preference, and the look's Material 3
 * color scheme + shapes are applied while the look itself is provided via [LocalCallGuardLook].
 */
@Composable
fun CallGuardTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    look: CallGuardLook = CallGuardLooks.Classic,
    content: @Composable () -> Unit,
) {
    val useDarkTheme = look.resolveDarkTheme(darkTheme)
    CompositionLocalProvider(LocalCallGuardLook provides look) {
        MaterialTheme(
            colorScheme = look.colorScheme(useDarkTheme),
            shapes = look.shapes(),
            content = content,
        )
    }
}
