/*
 * Asks the system, through RoleManager, to make this app the default dialer by launching the role
 * request intent with the activity result launcher.
 */
package com.talvinix.callguard

import android.app.role.RoleManager
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class DialerActivityOnCreateClosure1x7x27(
    private val activity: DialerActivity,
    private val defaultDialerRoleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        // Returns without launching anything when RoleManager or its request intent is
        // unavailable.
        val manager = activity.getSystemService(RoleManager::class.java) ?: return
        val intent = manager.createRequestRoleIntent(RoleManager.ROLE_DIALER) ?: return
        defaultDialerRoleLauncher.launch(intent)
    }
}
