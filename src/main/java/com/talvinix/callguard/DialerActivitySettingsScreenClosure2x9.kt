package com.talvinix.callguard

import com.talvinix.callguard.ui.looks.CallGuardLook

// Lazy list key for a look row.
internal object DialerActivitySettingsScreenClosure2x9 : (CallGuardLook) -> Any {
    override fun invoke(it: CallGuardLook): Any = "ui_look_${it.id}"
}
