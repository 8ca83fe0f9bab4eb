package com.talvinix.callguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

internal class DialerActivitySettingsScreenClosure2x1(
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
            traceEventStart(-620730992, flags, -1, "com.talvinix.callguard.SettingsScreen.<anonymous>.<anonymous> (DialerActivity.kt:2640)")
        }
        val accountExpanded = expandedSectionId.value == SettingsAccordionSection.ACCOUNT.id
        composer.startReplaceGroup(-828430764)
        val changedExpanded = composer.changed(expandedSectionId)
        val rememberedOnToggle = composer.rememberedValue()
        val onToggle = if (changedExpanded || rememberedOnToggle === Composer.Empty) {
            val toggle: () -> Unit = { toggleSection(expandedSectionId, SettingsAccordionSection.ACCOUNT) }
            toggle.also { composer.updateRememberedValue(it) }
        } else {
            rememberedOnToggle as () -> Unit
        }
        composer.endReplaceGroup()
        SettingsSectionHeader(
            title = "Account & credits",
            subtitle = "Google sign-in connects this phone to live CallGuard sessions and website-managed credits.",
            expanded = accountExpanded,
            onToggle = onToggle,
            null,
            0.0.dp,
            composer,
            0x36,
            0x30,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
