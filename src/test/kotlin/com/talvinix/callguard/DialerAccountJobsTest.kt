/*
 * Runs the main screen's backend-backed jobs through DialerScreen against a running TestBackend.
 * The jobs are call summaries with their filters, callbacks and notification intents; the account
 * section with Google sign-in and an expired session; and wallpaper generation. Each test first
 * prepares state on the backend stub, then drives the UI and checks both what the screen shows and
 * what the backend recorded. The backend is stopped after every test.
 */
package com.talvinix.callguard

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.talvinix.callguard.data.handoff.AiHandoffRequest
import com.talvinix.callguard.stubs.CallGuardBackendStub
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The main screen's jobs that go through the backend (the stub from stubs/ on 127.0.0.1). */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DialerAccountJobsTest {
    /**
     * DialerScreen launches the activity itself; this rule only finds and drives it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val app = backend.app

    @After
    fun tearDown() = backend.stop()

    /**
     * Builds the intent a callback notification carries, which opens DialerActivity on one
     * handoff's summary.
     */
    private fun summaryIntent(handoffId: String) = Intent(app, DialerActivity::class.java)
        .putExtra(DialerNavigationExtras.EXTRA_OPEN_SUMMARY_HANDOFF_ID, handoffId)

    @Test
    fun summariesLoadFilterOpenCallBackStartAnAiCallbackAndOpenFromANotification() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        backend.signIn(credits = 5)
        // Every handoff is requested as user-1 for a silenced likely-spam call; only the number
        // and name vary.
        fun handoff(number: String, name: String?) = app.container.aiHandoffRepository
            .requestHandoff(AiHandoffRequest("user-1", number, name, "Likely spam", 85, "SILENCE")).handoffId
        // Three summaries in creation order: one the agent finished, one with a callback number
        // that is then marked ignored, and one with a callback number and a note.
        val dentist = handoff("+15550101111", "Dentist")
        backend.stub.agentFinished(dentist, "Confirmed the appointment", null)
        val ignored = handoff("+15550102222", null)
        backend.stub.agentHeardCallback(ignored, "+15550102223")
        // The callback status is changed directly, under the stub's lock.
        synchronized(backend.stub) { backend.stub.handoffs.getValue(ignored).callbackStatus = "ignored" }
        val plumber = handoff("+15550103333", "Plumber")
        backend.stub.agentHeardCallback(plumber, "+15550103334", "Wants a quote")
        // A summary with no name is titled by its number. Filtering to these titles keeps other
        // clickable rows out of the comparisons.
        val names = setOf("Dentist", "+15550102222", "Plumber")

        // A callback notification's extra opens the Recents summaries on that summary.
        DialerScreen(compose, summaryIntent(dentist)).use { screen ->
            screen.waitUntil { screen.shows(hasText("+15550101111", substring = true)) }
            // Newest first, the reverse of creation order; the extra opened the list even though
            // the first summary was created earliest.
            assertEquals(listOf("Plumber", "+15550102222", "Dentist"), screen.rowTitles().filter { it in names })

            screen.click("Missed Calls")
            // Missed Calls keeps only the summary whose callback is still pending, and Ignored
            // keeps only the one marked ignored.
            assertEquals(listOf("Plumber"), screen.rowTitles().filter { it in names })
            screen.click("Ignored")
            assertEquals(listOf("+15550102222"), screen.rowTitles().filter { it in names })
            screen.click("All calls")
            screen.click("Plumber")
            // Opening a row shows the callback number the agent heard.
            screen.waitFor("Callback number found: +15550103334")

            screen.click(hasContentDescription("Call back"))
            // Call back places an ordinary call to that number.
            assertEquals(listOf("+15550103334"), screen.placedCalls())

            // AI callback goes through the backend; afterwards its button disappears and the
            // summary says the callback already started.
            screen.click(hasContentDescription("AI callback"))
            screen.waitUntil { ShadowToast.getTextOfLatestToast() == "The AI will call +15550103334 back." }
            screen.waitUntil { !screen.shows(hasContentDescription("AI callback")) }
            screen.waitFor("AI callback already started.")
            assertEquals("callback_started", backend.stub.handoffs.getValue(plumber).callbackStatus)
            // 1 is left: five credits, minus one for each of the three handoffs and one for the AI
            // callback. The app's credit repository must report the same number.
            assertEquals(1, backend.credits())
            assertEquals(1, app.container.creditRepository.getCredits())

            // A second notification tap reaches the running screen through onNewIntent.
            screen.tab(PhoneTab.KEYPAD)
            // The intent is delivered to the running activity through onNewIntent, not by
            // launching a new one, and it must bring back the summaries from the keypad tab.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen.activity, summaryIntent(ignored))
            screen.waitFor("Callback ignored.")
        }
    }

    @Test
    fun accountSignsInWithGoogleRefreshesOpensLinksSignsOutAndEndsAnExpiredSession() {
        // A saved session the backend no longer accepts (401) signs the screen out with a message.
        backend.signIn(userId = "gone", email = "gone@example.com")
        // Removing the account after signIn leaves a saved session that the backend now refuses.
        synchronized(backend.stub) { backend.stub.accounts.remove("gone") }
        // A session and 5 credits for user-2 are prepared so the Google sign-in below has an
        // account to land in.
        backend.stub.createSession("user-2", "bob@example.com")
        backend.setCredits("user-2", 5)
        DialerScreen(compose).use { screen ->
            screen.tab(PhoneTab.SETTINGS)
            screen.click("Account & credits")
            // Opening the account section is what finds the refused session.
            screen.waitFor("Your CallGuard session expired. Sign in again.")
            assertFalse(app.container.authRepository.isSignedIn())

            screen.click("Sign in with Google")
            // The ID token comes from the stub, so the auth/google request body can be checked for
            // that exact token.
            val idToken = CallGuardBackendStub.fakeGoogleIdToken("user-2", "bob@example.com")
            val account = GoogleSignInAccount.zaa("user-2", idToken, "bob@example.com", "Bob", null, null, null, 0L, "user-2", emptySet<com.google.android.gms.common.api.Scope>())
            // The activity the tap started for a result; it is answered with RESULT_OK and the
            // extras the sign-in result is read from.
            val google = shadowOf(screen.activity).nextStartedActivityForResult.intent
            shadowOf(screen.activity).receiveResult(
                google,
                Activity.RESULT_OK,
                Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS),
            )
            // Both the email and the 5 credits must show.
            screen.waitUntil { screen.shows("bob@example.com") && screen.shows("5 live credits") }
            assertEquals(idToken, JSONObject(backend.requests("POST", "auth/google").last().body).getString("googleIdToken"))

            backend.setCredits("user-2", 9)
            // 9 only shows if Refresh fetches again rather than reusing the earlier value.
            screen.click("Refresh")
            screen.waitFor("9 live credits")

            screen.click("Account dashboard")
            screen.click("Top up")
            // Drains every started activity and keeps only the view links, so the two buttons'
            // URLs are compared as a set.
            val opened = generateSequence { shadowOf(screen.activity).nextStartedActivity }
                .filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toSet()
            assertEquals(setOf("https://account.example/account", "https://account.example/top-up"), opened)

            screen.click("Sign out")
            screen.waitFor("Signed out.")
            assertFalse(screen.shows("bob@example.com"))
            // Once signed out, the credits row reads 0.
            assertTrue(screen.shows("0 live credits"))
            assertFalse(app.container.authRepository.isSignedIn())
        }
    }

    @Test
    fun wallpaperRefusesAnEmptyPromptGeneratesShowsAndClears() {
        backend.signIn()
        DialerScreen(compose).use { screen ->
            val preview = hasContentDescription("App wallpaper preview")
            screen.tab(PhoneTab.SETTINGS)
            screen.click("App Wallpaper")
            // The later single() on POST proves this attempt sent no request.
            screen.click("Generate")
            screen.waitFor("Describe the incoming call background first.")

            screen.type("Wallpaper prompt", "Misty pine forest")
            screen.click("Generate")
            screen.waitUntil { screen.shows(preview) }
            // The generated image is saved at the path kept in preferences.
            val image = File(app.container.appPreferences.incomingCallBackgroundImagePath)
            assertTrue(image.isFile)
            assertEquals("Misty pine forest", JSONObject(backend.requests("POST", "incoming-call-background").single().body).getString("prompt"))

            screen.click("Clear")
            screen.waitUntil { !screen.shows(preview) }
            assertFalse(image.exists())
            // Clear sends exactly one DELETE and removes the file.
            assertEquals(1, backend.requests("DELETE", "incoming-call-background").size)
        }
    }
}
