/*
 * Checks the app's screening and in-call paths under Robolectric. The first test covers the
 * screening service's response and the events it stores. The second, through TelecomHost, covers
 * how incoming, active and ended calls reach ActiveCallManager's UI state, the call screen launch,
 * the ongoing notification and follow-up work. Each test starts with ActiveCallManager cleared and
 * one fake contact.
 */
package com.talvinix.callguard

import android.Manifest
import android.app.NotificationManager
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.Connection
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.talvinix.callguard.telecom.ActiveCallManager
import com.talvinix.callguard.telecom.CallDecision
import com.talvinix.callguard.telecom.SpamCallScreeningService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class TelecomJobsTest {
    private val app: CallGuardApplication = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // ActiveCallManager is reached statically, so without this its state would carry over from
        // an earlier test.
        ActiveCallManager.clear()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        // The contact is stored with spaces while the calls use +15550107788, so the Mom matches
        // rely on the app comparing numbers in a common form.
        FakeContactsProvider.install(FakeContactsProvider.Entry(1, "Mom", "+1 555 010 7788"))
    }

    @Test
    fun screeningSilencesLikelySpamRecordsItAndAllowsContacts() {
        val service = Robolectric.buildService(SpamCallScreeningService::class.java).create().get()

        service.onScreenCall(TelecomHost.incomingDetails("55501", Connection.VERIFICATION_STATUS_FAILED))
        val spamResponse = shadowOf(service).lastRespondToCallInput.get().callResponse
        assertTrue(spamResponse.silenceCall)
        assertFalse(spamResponse.disallowCall)

        service.onScreenCall(TelecomHost.incomingDetails("+15550107788"))
        val contactResponse = shadowOf(service).lastRespondToCallInput.get().callResponse
        assertFalse(contactResponse.silenceCall)

        // The contact call, screened second, is expected first, so the test takes list() to return
        // the newest event first.
        val (contact, spam) = app.container.callEventStore.list()
        assertEquals("Likely spam", spam.label)
        assertEquals(CallDecision.SILENCE.name, spam.decision)
        assertEquals(85, spam.score)
        assertEquals("Known contact", contact.label)
        assertEquals("Mom", contact.contactName)
    }

    @Test
    fun inCallServiceFeedsUiStateLaunchesCallScreenAndSchedulesFollowUp() {
        val telecom = TelecomHost()

        telecom.addCall("c1", "+15550107788")
        var state = ActiveCallManager.uiState.value
        assertTrue(state.isVisible)
        assertEquals("Mom", state.contactName)
        assertEquals("Incoming call", state.callStateLabel)
        assertTrue(state.canAnswer)
        // nextStartedActivity removes the intent it returns, so the later null check sees only
        // activities started after this one.
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        telecom.updateCall("c1", "+15550107788", Call.STATE_ACTIVE)
        telecom.audioState(muted = true, route = CallAudioState.ROUTE_SPEAKER)
        state = ActiveCallManager.uiState.value
        assertEquals("Active call", state.callStateLabel)
        assertTrue(state.isMuted && state.isSpeakerOn && state.canDisconnect)

        // With the call screen sent to the background, a second call shows the return-to-call
        // notification instead of launching the screen again.
        ActiveCallManager.setCallUiLaunchSuppressed(true)
        telecom.addCall("c2", "+15550100001", Call.STATE_RINGING)
        assertNull(shadowOf(app).nextStartedActivity)
        // The count of one also means no other notification was posted during the test.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        assertTrue(notifications.single().flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        ActiveCallManager.setHandoffResult("handoff-9", "queued", "meter-1", null, null)
        telecom.updateCall("c2", "+15550100001", Call.STATE_DISCONNECTED)
        val followUp = "callguard_callback_candidate_followup-10"
        // While c1 is still present after c2 ends, no work with this unique name exists yet;
        // exactly one appears only once the last call has ended.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(followUp).get().isEmpty())
        telecom.updateCall("c1", "+15550107788", Call.STATE_DISCONNECTED)
        assertFalse(ActiveCallManager.uiState.value.isVisible)
        assertTrue(telecom.service.calls.isEmpty())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(followUp).get().size)
    }
}
