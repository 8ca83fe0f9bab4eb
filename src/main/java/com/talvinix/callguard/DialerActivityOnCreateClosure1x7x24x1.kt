/*
 * Dials the carrier's code for turning off busy forwarding through the activity.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState

import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier

internal class DialerActivityOnCreateClosure1x7x24x1(
    private val activity: DialerActivity,
    private val defaultDialerRoleGranted: MutableState<Boolean>,
    private val callPhonePermissionGranted: MutableState<Boolean>,
) : (AiVoicemailCarrier) -> Unit {
    override fun invoke(carrier: AiVoicemailCarrier) {
        // The second argument is true only when both the default dialer role and the call-phone
        // permission are granted.
        activity.openDialCode(
            carrier.buildDisableBusyForwardingCode(),
            defaultDialerRoleGranted.value && callPhonePermissionGranted.value,
        )
    }
}
