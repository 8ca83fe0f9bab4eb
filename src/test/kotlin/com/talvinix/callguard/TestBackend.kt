package com.talvinix.callguard

import androidx.test.core.app.ApplicationProvider
import com.talvinix.callguard.stubs.CallGuardBackendStub
import com.talvinix.callguard.telecom.ActiveCallManager

/**
 * Starts the replacement backend from stubs/ on 127.0.0.1 and points the app's own
 * backend_base_url setting at it; signs in through the app's account repository with the ID token
 * Google's sign-in would hand over.
 */
class TestBackend(voicemailNumber: String? = "+15550100300") {
    val stub = CallGuardBackendStub(voicemailNumber = voicemailNumber, accountBaseUrl = "https://account.example").start()
    val app: CallGuardApplication = ApplicationProvider.getApplicationContext()

    init {
        ActiveCallManager.clear()
        app.container.appPreferences.backendBaseUrl = stub.baseUrl
    }

    fun signIn(userId: String = "user-1", email: String = "ann@example.com", credits: Int = 0) {
        val exchange = app.container.accountRepository.exchangeGoogleIdToken(CallGuardBackendStub.fakeGoogleIdToken(userId, email))
        app.container.authRepository.saveSession(exchange.session)
        setCredits(userId, credits)
        app.container.creditRepository.setCredits(credits)
    }

    // Credits are the backend's billing: only the tests set them, by their own code.
    fun setCredits(userId: String, credits: Int) = synchronized(stub) { stub.accounts.getValue(userId).credits = credits }

    fun credits(userId: String = "user-1") = synchronized(stub) { stub.accounts.getValue(userId).credits }

    fun requests(method: String, pathPart: String) = stub.requests.filter { it.method == method && it.path.contains(pathPart) }

    fun stop() = stub.stop()
}
