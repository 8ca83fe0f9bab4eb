/*
 * Result callback for the default-dialer role request: it ignores the returned result and
 * re-checks with isRoleHeld whether the activity now holds the dialer role.
 */
package com.talvinix.callguard

import android.app.role.RoleManager
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreateDefaultDialerRoleLauncherClosure1x1x1(
    private val activity: DialerActivity,
    private val defaultDialerRoleGrantedState: MutableState<Boolean>,
) : (ActivityResult) -> Unit {
    override fun invoke(ignored: ActivityResult) {
        // The shared state gets the role check's answer, true or false.
        defaultDialerRoleGrantedState.value = isRoleHeld(activity, RoleManager.ROLE_DIALER)
    }
}
