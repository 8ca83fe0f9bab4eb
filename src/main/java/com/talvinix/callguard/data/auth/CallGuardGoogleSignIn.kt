/*
 * Builds the Google sign-in client and reads the ID token back from the sign-in result. The client
 * from newCallGuardGoogleSignInClient starts the sign-in flow, and extractGoogleIdToken is then
 * given the Intent that flow returns.
 */
package com.talvinix.callguard.data.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.talvinix.callguard.BuildConfig

fun newCallGuardGoogleSignInClient(context: Context): GoogleSignInClient {
    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestIdToken(BuildConfig.CALLGUARD_GOOGLE_WEB_CLIENT_ID)
        .build()

    return GoogleSignIn.getClient(context, options)
}

fun extractGoogleIdToken(data: Intent?): String {
    // getResult rethrows a failed sign-in task as ApiException, so cancelled or failed sign-ins
    // propagate to the caller.
    val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
    // A null or blank token is treated as failure, not returned as an empty string.
    return account.idToken?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("Google sign-in did not return an ID token.")
}
