/*
 * Checks data-layer rules that need no screen: call scoring, character id lookup, the call-event
 * log's size cap and updates, wiping of a stale sign-in flag, and how repositories react to
 * backend replies. The first four tests use only the application context. The last two start a
 * TestBackend and stop it in finally, so it is stopped even when a check fails.
 */
package com.talvinix.callguard

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.talvinix.callguard.data.auth.CallGuardApiException
import com.talvinix.callguard.data.auth.PreferencesAuthRepository
import com.talvinix.callguard.data.character.CallGuardAiCharacters
import com.talvinix.callguard.data.handoff.AiHandoffRequest
import com.talvinix.callguard.data.screening.CallEvent
import com.talvinix.callguard.data.screening.CallEventStore
import com.talvinix.callguard.telecom.CallDecision
import com.talvinix.callguard.telecom.CarrierVerification
import com.talvinix.callguard.telecom.SpamHeuristicEngine
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class DataRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The defaults describe a passed carrier check, auto-silence on, AI assist off and a caller
     * who is not a contact, so each case sets only what it changes.
     */
    private fun classify(number: String, verification: CarrierVerification = CarrierVerification.PASSED, autoSilence: Boolean = true, aiAssist: Boolean = false, contact: Boolean = false) =
        SpamHeuristicEngine.classify(number, contact, verification, autoSilence, aiAssist)

    @Test
    fun spamHeuristicScoresAndLabels() {
        // A contact scores 0 and is allowed, even with failed verification and a two-digit number.
        val contact = classify("12", CarrierVerification.FAILED, contact = true)
        assertEquals(Triple("Known contact", 0, CallDecision.ALLOW), Triple(contact.label, contact.score, contact.decision))

        val lowRisk = classify("+15550107788")
        assertEquals(Triple("Low-risk unknown caller", 15, CallDecision.ALLOW), Triple(lowRisk.label, lowRisk.score, lowRisk.decision))

        // Differs from the low-risk case in both number and verification (NOT_VERIFIED): the score
        // is 35 instead of 15, and the call is still allowed.
        val pattern = classify("+15551234567", CarrierVerification.NOT_VERIFIED)
        assertEquals(Triple("Unknown caller", 35, CallDecision.ALLOW), Triple(pattern.label, pattern.score, pattern.decision))

        val spam = classify("911", CarrierVerification.FAILED, aiAssist = true)
        // A score of 85 with FAILED silences the call only while auto-silence is on, and suggests
        // AI assist only when aiAssist is true.
        assertEquals(Triple("Likely spam", 85, CallDecision.SILENCE), Triple(spam.label, spam.score, spam.decision))
        assertTrue(spam.aiAssistSuggested)
        assertEquals(CallDecision.ALLOW, classify("911", CarrierVerification.FAILED, autoSilence = false).decision)
        assertFalse(classify("911", CarrierVerification.FAILED).aiAssistSuggested)
    }

    @Test
    fun aiCharacterLookupMapsLegacyIdsAndFallsBackToDefault() {
        // A legacy id maps to a current one, a padded id still resolves, and character_9 and null
        // both give the same id.
        assertEquals(CallGuardAiCharacters.FARMER_JANE_ID, CallGuardAiCharacters.findById("character_2").id)
        assertEquals(CallGuardAiCharacters.CAT_LADY_ID, CallGuardAiCharacters.findById(" Cat_Lady ").id)
        assertEquals(CallGuardAiCharacters.FARMER_JOE_ID, CallGuardAiCharacters.findById("character_9").id)
        assertEquals(CallGuardAiCharacters.FARMER_JOE_ID, CallGuardAiCharacters.findById(null).id)
    }

    @Test
    fun callEventStoreKeepsTheNewestFiftyAndUpdatesTheLatestMatch() {
        val store = CallEventStore(context)
        // Appends 55 events with timestamps 0 to 54. The number is "+15550100" for even indexes
        // and "+15550101" for odd ones.
        repeat(55) { index -> store.append(CallEvent(index.toLong(), "+1555010${index % 2}", null, "Unknown caller", "ALLOW", 15, listOf("r"), false)) }
        // Only the newest 50 are kept, from 54 down to 5, newest first.
        assertEquals(50, store.list().size)
        assertEquals(54L, store.list().first().timestampMillis)
        assertEquals(5L, store.list().last().timestampMillis)

        // The latest event for +15550100 is the one at 54; the next match, at 52, must stay
        // untouched.
        store.updateLatestUserAction("+15550100", "ANSWER", handoffId = "h-1")
        val updated = store.list().first { it.userAction != null }
        assertEquals(Triple(54L, "ANSWER", "h-1"), Triple(updated.timestampMillis, updated.userAction, updated.handoffId))
        assertNull(store.list().first { it.timestampMillis == 52L }.userAction)

        // A number with no stored event gets a new newest entry labelled "User action". A fresh
        // store over the same context still reads 50, so the cap also holds in what is saved.
        store.updateLatestUserAction("+15559999999", "IGNORE")
        assertEquals(listOf("User action", "IGNORE"), store.list().first().let { listOf(it.label, it.userAction) })
        assertEquals(50, CallEventStore(context).list().size)
    }

    @Test
    fun staleSignedInFlagWithoutSessionIsWiped() {
        // The signed-in flag and user fields are written with no session_token; the repository
        // treats this as signed out and clears the whole preferences file.
        val prefs = context.getSharedPreferences("auth_state", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("signed_in", true).putString("user_id", "user-1").putString("email", "ann@example.com").commit()
        val repository = PreferencesAuthRepository(context)
        assertFalse(repository.isSignedIn())
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun clearingTheWallpaperTakesASuccessWithNoBody() {
        val backend = TestBackend()
        // Port 0 lets the system pick a free loopback port. Every path answers 204 with a length
        // of -1, which means no response body.
        val noContent = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> exchange.sendResponseHeaders(204, -1); exchange.close() }
            start()
        }
        try {
            val prefs = backend.app.container.appPreferences
            backend.signIn()
            val image = File(context.filesDir, "incoming-call-backgrounds/incoming-call-background.png")
            image.parentFile!!.mkdirs()
            image.writeBytes(byteArrayOf(1))
            prefs.incomingCallBackgroundImagePath = image.path
            prefs.incomingCallBackgroundPrompt = "Sunset"
            // Points the app at that server, so the clear request gets a success with no body.
            prefs.backendBaseUrl = "http://${noContent.address.address.hostAddress}:${noContent.address.port}"

            backend.app.container.incomingCallBackgroundRepository.clear()
            assertFalse(image.exists())
            // Both preferences end as empty strings, and the image file is gone.
            assertEquals(listOf("", ""), listOf(prefs.incomingCallBackgroundImagePath, prefs.incomingCallBackgroundPrompt))
        } finally {
            noContent.stop(0)
            backend.stop()
        }
    }

    @Test
    fun repositoriesSurfaceTheBackendsRefusals() {
        val backend = TestBackend()
        try {
            val app = backend.app
            // An unknown session token comes back as a CallGuardApiException carrying the HTTP
            // status.
            val unauthorized = assertThrows(CallGuardApiException::class.java) { app.container.accountRepository.fetchAccountStatus("not-a-session") }
            assertEquals(401, unauthorized.statusCode)

            // A blank prompt is refused with IllegalStateException; at this point the user is also
            // not signed in.
            assertThrows(IllegalStateException::class.java) { app.container.incomingCallBackgroundRepository.generate("  ") }
            backend.signIn()
            // signIn() is called with no credits argument, and the handoff is refused with a
            // message mentioning credit.
            val noCredits = assertThrows(IllegalStateException::class.java) {
                app.container.aiHandoffRepository.requestHandoff(AiHandoffRequest("user-1", "+15550104444", null, "Likely spam", 85, "SILENCE"))
            }
            assertTrue(noCredits.message!!.contains("credit"))

            // Overwriting the saved session token makes the next authorized request get a 401.
            context.getSharedPreferences("auth_state", Context.MODE_PRIVATE).edit().putString("session_token", "expired").commit()
            val expired = assertThrows(CallGuardApiException::class.java) { app.container.incomingCallBackgroundRepository.generate("Sunset") }
            assertEquals(401, expired.statusCode)
        } finally {
            backend.stop()
        }
    }
}
