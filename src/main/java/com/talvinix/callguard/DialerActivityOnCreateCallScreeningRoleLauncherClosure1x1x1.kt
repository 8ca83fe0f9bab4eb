package com.talvinix.callguard

import android.app.role.RoleManager
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/** Re-reads whether the call screening role is held after the role request returns. */
internal class DialerActivityOnCreateCallScreeningRoleLauncherClosure1x1x1(
    private val activity: DialerActivity,
    private val callScreeningRoleGranted: MutableState<Boolean>,
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        callScreeningRoleGranted.value = activity.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }
}
