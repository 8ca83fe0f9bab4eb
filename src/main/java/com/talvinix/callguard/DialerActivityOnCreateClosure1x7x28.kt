/*
 * Asks the system to grant this app the call screening role by launching the role request intent
 * through the given launcher. The outcome arrives in that launcher's result callback, not here.
 */
package com.talvinix.callguard

import android.app.role.RoleManager
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class DialerActivityOnCreateClosure1x7x28(
    private val activity: DialerActivity,
    private val callScreeningRoleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        val roleManager = activity.getSystemService(RoleManager::class.java)
        // If RoleManager is unavailable or no intent is returned, nothing is launched and the tap
        // has no effect.
        if (roleManager != null) {
            val roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
            if (roleIntent != null) {
                callScreeningRoleLauncher.launch(roleIntent)
            }
        }
    }
}
