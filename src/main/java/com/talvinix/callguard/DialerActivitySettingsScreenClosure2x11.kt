package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

internal class DialerActivitySettingsScreenClosure2x11(
    private val expandedSectionId: androidx.compose.runtime.MutableState<String?>,
) : @Composable LazyItemScope.(androidx.compose.runtime.Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        composer: androidx.compose.runtime.Composer,
        flags: Int,
    ) {
        if (flags and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-731494473, flags, -1, "com.talvinix.callguard.SettingsScreen.<anonymous>.<anonymous> (DialerActivity.kt:2942)")
        }
        val wallpaperExpanded = expandedSectionId.value == SettingsAccordionSection.BACKGROUND.id
        composer.startReplaceGroup(-827904137)
        val changedExpanded = composer.changed(expandedSectionId)
        val rememberedOnToggle = composer.rememberedValue()
        val onToggle = if (changedExpanded || rememberedOnToggle === Composer.Empty) {
            val toggle: () -> Unit = { toggleSection(expandedSectionId, SettingsAccordionSection.BACKGROUND) }
            toggle.also { composer.updateRememberedValue(it) }
        } else {
            rememberedOnToggle as () -> Unit
        }
        composer.endReplaceGroup()
        SettingsSectionHeader(
            title = "App Wallpaper",
            subtitle = "Describe a vertical background image for the app and incoming call screens. CallGuard will generate it and save it on this phone.",
            expanded = wallpaperExpanded,
            onToggle = onToggle,
            null,
            18.0.dp,
            composer,
            0x30036,
            0x10,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
