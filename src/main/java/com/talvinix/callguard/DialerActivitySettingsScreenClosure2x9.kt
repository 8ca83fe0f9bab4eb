package com.talvinix.callguard

import com.talvinix.callguard.ui.looks.CallGuardLook

// Lazy list key for a look row.
internal object DialerActivitySettingsScreenClosure2x9 : (CallGuardLook) -> Any {
    override fun invoke(look: CallGuardLook): Any = "ui_look_${look.id}"
}
