/*
 * Holds a generated background's metadata, its saved image path and a display message.
 */
package com.talvinix.callguard.data.background

import com.talvinix.callguard.data.auth.CallGuardIncomingCallBackground

data class IncomingCallBackgroundGenerateResult(
    val metadata: CallGuardIncomingCallBackground,
    val imagePath: String,
    val message: String
)
