/*
 * Starts Google Sign-In by launching the client's sign-in intent. Account sync is marked as in
 * progress first.
 */
package com.talvinix.callguard

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.signin.GoogleSignInClient

internal class DialerActivityOnCreateClosure1x7x6(
    private val googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val googleSignInClient: GoogleSignInClient,
    private val isAccountSyncInProgress: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching. Nothing in this class clears it, so it stays true until the
        // sign-in result is handled elsewhere.
        isAccountSyncInProgress.value = true
        googleSignInLauncher.launch(googleSignInClient.signInIntent)
    }
}
