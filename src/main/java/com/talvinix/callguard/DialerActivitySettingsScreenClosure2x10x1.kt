/*
 * Click handler for one look option that passes its stored CallGuardLook to onSelectUiLook when
 * invoked.
 */
package com.talvinix.callguard

import com.talvinix.callguard.ui.looks.CallGuardLook

internal class DialerActivitySettingsScreenClosure2x10x1(
    private val onSelectUiLook: (CallGuardLook) -> Unit,
    private val lookOption: CallGuardLook,
) : Function0<Unit> {
    override fun invoke() {
        onSelectUiLook(lookOption)
    }
}
