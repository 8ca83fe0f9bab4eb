/*
 * Requests permission to post notifications through the given launcher.
 */
package com.talvinix.callguard

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

internal class DialerActivityOnCreateClosure1x7x30(
    private val notificationsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward. On older versions
        // nothing is launched, so the launcher callback never fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
