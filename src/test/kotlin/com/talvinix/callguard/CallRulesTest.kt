package com.talvinix.callguard

import android.Manifest
import android.telecom.Call
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import com.talvinix.callguard.telecom.ActiveCallManager
import com.talvinix.callguard.telecom.ActiveCallUiState
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The rules the in-call screen's jobs rest on. */
@RunWith(HostRunner::class)
class CallRulesTest {
    private val app: CallGuardApplication = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = ActiveCallManager.clear()

    @Test
    fun normalizePhoneNumberKeepsWhatCanBeDialled() {
        assertEquals("+15550104444", normalizePhoneNumber(" +1 (555) 010-4444 "))
        assertEquals("+12", normalizePhoneNumber("+1*2#"))
        assertEquals("*67555#", normalizePhoneNumber(" *67 555-# "))
        assertEquals("5550100", normalizePhoneNumber("555-0100 +"))
        assertEquals("", normalizePhoneNumber("call me"))
    }

    @Test
    fun dtmfSequencePausesOnSeparatorsAndWaitsAndStopsAtTheFirstToneThatFails() = runTest {
        val telecom = TelecomHost()
        telecom.addCall("c1", "+15550104444", Call.STATE_ACTIVE)
        val activity = Robolectric.buildActivity(CallActivity::class.java).get()
        fun tones() = telecom.requests.filter { it.startsWith("playDtmfTone") || it.startsWith("stopDtmfTone") }

        var start = testScheduler.currentTime
        val played = activity.playDtmfSequence("1 2,3w4W", "test")
        assertTrue(played.success)
        // Each digit: 350 ms tone + 120 ms gap; ' ' and ',' 250 ms, 'w' 500 ms, 'W' 1000 ms.
        assertEquals(4 * 470L + 250 + 250 + 500 + 1000, testScheduler.currentTime - start)
        assertEquals("1234".flatMap { listOf("playDtmfTone c1 $it", "stopDtmfTone c1") }, tones())

        // With no call to play on, the first tone fails and the rest are never tried.
        ActiveCallManager.clear()
        start = testScheduler.currentTime
        val failed = activity.playDtmfSequence("w12", "test")
        assertFalse(failed.success)
        assertTrue(failed.detail, failed.detail.startsWith("DTMF failed. source=test; tone=1;"))
        assertEquals(500L, testScheduler.currentTime - start)
        assertEquals(8, tones().size)
    }

    @Test
    fun aLeftoverAiLineIsEndedWhenTheCallerHangsUp() {
        val telecom = TelecomHost()
        telecom.addCall("c1", "+15550104444", Call.STATE_ACTIVE)
        ActiveCallManager.prepareAiParticipantCall("+15550100200")
        telecom.addCall("c2", "+15550100200", Call.STATE_ACTIVE, Call.Details.DIRECTION_OUTGOING)
        assertTrue(ActiveCallManager.uiState.value.hasAiParticipantCall)

        telecom.updateCall("c1", "+15550104444", Call.STATE_DISCONNECTED)
        assertEquals(listOf("disconnectCall c2"), telecom.requestsNamed("disconnectCall"))
        assertFalse(ActiveCallManager.uiState.value.isVisible)
    }

    @Test
    fun aiActionMergesBeforeDiallingAgainBeforeExplainingBeforeStartingTheFlow() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val telecom = TelecomHost()
        telecom.canAddCall(true)
        telecom.addCall("c1", "+15550104444", Call.STATE_ACTIVE)
        val controller = Robolectric.buildActivity(CallActivity::class.java).setup()
        val outgoing = shadowOf(app.getSystemService(TelecomManager::class.java))
        fun act(change: ActiveCallUiState.() -> ActiveCallUiState): String? {
            controller.get().handleAiAction(app, ActiveCallManager.uiState.value.change(), false)
            TelecomHost.idle()
            return ShadowToast.getTextOfLatestToast()
        }

        // AI available and nothing to merge or dial: the handoff flow starts (and asks for sign-in).
        assertEquals("Sign in before using AI mode.", act { copy(aiHandleAvailable = true) })
        // AI unavailable: the reason is shown and becomes the status.
        assertEquals("No AI today.", act { copy(aiHandleAvailable = false, aiHandleReason = "No AI today.") })
        assertEquals("No AI today.", ActiveCallManager.uiState.value.handoffStatus)

        ActiveCallManager.setHandoffResult("h1", "queued", null, "+15550100200", null)
        // A mergeable AI leg comes before dialling again: merge is tried (here it can't be done).
        assertEquals(
            "This device/carrier needs the native Merge control to finish the conference.",
            act { copy(canMergeAiParticipant = true, aiHandleAvailable = false) },
        )
        assertTrue(outgoing.allOutgoingCalls.isEmpty())
        // An AI number without an AI leg is dialled again, even while AI is unavailable.
        act { copy(aiHandleAvailable = false, aiHandleReason = "No AI today.") }
        assertEquals("+15550100200", outgoing.lastOutgoingCall.address.schemeSpecificPart)
        assertEquals(listOf("mute true"), telecom.requestsNamed("mute"))
        // Let the screen settle before and after closing it, so later Compose tests find it idle.
        ShadowLooper.idleMainLooper()
        controller.close()
        ShadowLooper.idleMainLooper()
    }
}
