/*
 * Drives CallActivity through its in-call jobs from start to finish. A TelecomHost adds or updates
 * calls, which makes the app start CallActivity, and open() builds that activity from the started
 * intent, so the screen and telecom share the same call. Taps go through the Compose rule. Each
 * check reads one of three things: what reached telecom, from telecom.requests as space-joined
 * strings such as "answerCall c1 0"; what reached the backend, from TestBackend's recorded
 * requests; or the stub's handoffs, read inside synchronized(backend.stub). Work that finishes
 * later is awaited with waitUntil, and tearDown closes the screen before stopping the backend.
 */
package com.talvinix.callguard

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.ParcelableCall
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.android.internal.telecom.IInCallService
import com.android.internal.telecom.IVideoProvider
import com.talvinix.callguard.data.handoff.AiHandoffRequest
import com.talvinix.callguard.telecom.ActiveCallManager
import com.talvinix.callguard.telecom.CallGuardInCallService
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The in-call screen's jobs, each through CallActivity as CallGuardInCallService launches it. */
@RunWith(HostRunner::class)
class CallScreenJobsTest {
    /**
     * The empty rule launches nothing itself; it finds and drives whichever activity open()
     * builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * backend.app is the application under test; tests set its preferences and repositories
     * through app.container.
     */
    private val backend = TestBackend()
    private val app = backend.app
    /**
     * Takes the app's telecom requests, recording each one as a string, and feeds the app calls
     * and audio states.
     */
    private val telecom = TelecomHost()
    private val telecomManager: TelecomManager = app.getSystemService(TelecomManager::class.java)!!
    /**
     * Set by open(); stays null if a test fails before opening a call, hence the safe call in
     * tearDown.
     */
    private var screen: ActivityController<CallActivity>? = null

    @After
    fun tearDown() {
        screen?.close()
        backend.stop()
    }

    @Test
    fun incomingCallAnswersIgnoresToTheBackgroundAndFinishesWhenItsCallEnds() {
        // Granted so that the notification posted after Ignore can be checked below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Telecom rings for the call.
        telecomManager.addNewIncomingCall(PhoneAccountHandle(ComponentName(app, CallGuardInCallService::class.java), "sim"), Bundle())
        // open() defaults to STATE_RINGING, so the screen starts with the incoming-call buttons.
        val activity = open("c1", CALLER)

        tap("Answer")
        // Exactly one answer request reaches telecom, and it is for c1.
        assertEquals(listOf("answerCall c1 0"), telecom.requestsNamed("answerCall"))

        // The shadow still reports ringing after Answer; Ignore is the tap that ends ringing, and
        // it sends the task to the back instead of finishing the activity.
        assertTrue(shadowOf(telecomManager).isRinging)
        tap("Ignore")
        assertFalse(shadowOf(telecomManager).isRinging)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        // The backgrounded activity goes through pause and stop. Afterwards single() requires
        // exactly one notification, and its title must be the caller's number.
        screen!!.pause().stop()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(CALLER, notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))

        // Back through the notification, answered: the transfer-to-AI button shows only with its setting on.
        screen!!.restart().resume()
        // Restarting the same controller resumes the same activity instance, so the activity held
        // above is the one checked at the end. The call then turns active while the screen is
        // visible.
        telecom.updateCall("c1", CALLER, Call.STATE_ACTIVE)
        compose.onNodeWithText("End call").assertExists()
        compose.onNodeWithText("Transfer to AI").assertDoesNotExist()
        // The setting is flipped straight in preferences, and the button is only looked for after
        // telecom's next audio-state update.
        app.container.appPreferences.aiAssistEnabled = true
        telecom.audioState(muted = false, route = CallAudioState.ROUTE_EARPIECE)
        tap("Transfer to AI")
        // This test never signs in, so the transfer stops at the sign-in check.
        assertEquals("Sign in before using AI mode.", ShadowToast.getTextOfLatestToast())

        // Then the caller hangs up.
        telecom.updateCall("c1", CALLER, Call.STATE_DISCONNECTED)
        // Idles so the disconnect reaches the screen; the screen must then finish and remove its
        // notification.
        compose.waitForIdle()
        assertTrue(activity.isFinishing)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun inCallControlsReachTelecomAndEndCallEndsEveryLegAndCompletesTheHandoff() {
        // Two credits are enough for the handoff requested next, before any call exists.
        backend.signIn(credits = 2)
        val handoff = app.container.aiHandoffRepository.requestHandoff(AiHandoffRequest("user-1", CALLER, null, "", null, "ALLOW"))
        // The Add call tap further down relies on this.
        telecom.canAddCall(true)
        open("c1", CALLER, Call.STATE_ACTIVE)
        // Ties the handoff made above to the active call, so that ending the call later completes
        // that handoff on the backend.
        ActiveCallManager.setHandoffResult(handoff.handoffId, handoff.status, null, null, null)
        telecom.audioState(muted = false, route = CallAudioState.ROUTE_EARPIECE)

        tap("Mute")
        tap("Speaker")
        // Checked by membership, not order. 8 is CallAudioState.ROUTE_SPEAKER.
        assertTrue("mute true" in telecom.requests && "setAudioRoute 8 null" in telecom.requests)
        // After an earpiece-only audio state, the Bluetooth button is shown but disabled.
        compose.onNodeWithText("Bluetooth").assertIsNotEnabled()

        // A headset and a Bluetooth device: Speaker and Bluetooth open the route chooser.
        telecom.audioState(false, CallAudioState.ROUTE_SPEAKER, 0xF)
        // With several routes reported, Speaker no longer switches at once: it opens a chooser,
        // and chooseRoute picks from it by label.
        tap("Speaker")
        chooseRoute("Headset")
        tap("Bluetooth")
        chooseRoute("Bluetooth")
        // 4 and 2 are CallAudioState.ROUTE_WIRED_HEADSET and ROUTE_BLUETOOTH.
        assertTrue("setAudioRoute 4 null" in telecom.requests && "setAudioRoute 2 null" in telecom.requests)

        tap("Keypad")
        tap("5")
        assertEquals(listOf("playDtmfTone c1 5"), telecom.requestsNamed("playDtmfTone"))
        // The stop request is only checked after the main looper advances 500 ms, long enough for
        // the tone's delayed stop to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("stopDtmfTone c1"), telecom.requestsNamed("stopDtmfTone"))

        // Telecom makes the call video-capable with a video provider: Video asks it for a two-way session.
        val videoRequests = mutableListOf<VideoProfile>()
        // A dynamic proxy implements IVideoProvider. asBinder returns a new Binder,
        // sendSessionModifyRequest records its second argument (the requested profile), and every
        // other method returns null.
        val provider = Proxy.newProxyInstance(IVideoProvider::class.java.classLoader, arrayOf(IVideoProvider::class.java)) { _, method, args ->
            when (method.name) {
                "asBinder" -> Binder()
                "sendSessionModifyRequest" -> videoRequests.add(args[1] as VideoProfile).let { null }
                else -> null
            }
        } as IVideoProvider
        // TelecomHost keeps its IInCallService binder private; reflection reaches it so this test
        // can send a ParcelableCall it builds itself.
        val binder = TelecomHost::class.java.getDeclaredField("binder").apply { isAccessible = true }.get(telecom) as IInCallService
        val withVideo = TelecomHost.parcelableCall("c1", CALLER, Call.STATE_ACTIVE, capabilities = CAPABILITIES or VIDEO)
        // The call is copied, given the provider and marked as having a changed provider, so the
        // app takes up the new provider along with the video capabilities.
        binder.updateCall(ParcelableCall.ParcelableCallBuilder.fromParcelableCall(withVideo).setVideoCallProvider(provider).setIsVideoCallProviderChanged(true).createParcelableCall())
        TelecomHost.idle()
        tap("Video call")
        // single(): exactly one modify request went out, and it asks for two-way video.
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, videoRequests.single().videoState)

        tap("Add call")
        // generateSequence drains every started activity until it gets null; the last one must be
        // the dialer opened by Add call.
        assertEquals(DialerActivity::class.java.name, generateSequence { shadowOf(app).nextStartedActivity }.last().component?.className)

        // The second call is on hold and lists c1 as conferenceable, so Merge calls has two calls
        // to join.
        telecom.addCall("c2", "+15550100001", Call.STATE_HOLDING, conferenceableIds = listOf("c1"))
        tap("Merge calls")
        assertEquals(listOf("conference c2 c1"), telecom.requestsNamed("conference"))

        tap("End call")
        // Compared as a set: both legs must be disconnected, in either order.
        assertEquals(setOf("disconnectCall c1", "disconnectCall c2"), telecom.requestsNamed("disconnectCall").toSet())
        // Completion shows up on the backend later, so it is awaited; the handoff map is read
        // under the stub's lock, as every stub read in these tests is.
        waitUntil { synchronized(backend.stub) { backend.stub.handoffs.getValue(handoff.handoffId).status } == "completed" }
    }

    @Test
    fun answerWithAiChecksCreditsThenAnswersMutesDialsMergesAndRunsTheAgentsCommands() {
        // With zero credits, the first Answer with AI must stop before answering or requesting a
        // handoff.
        backend.signIn(credits = 0)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        telecom.canAddCall(true)
        open("c1", CALLER)

        tap("Answer with AI")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Not enough credits to start AI mode. Add credits on the website." }
        // Neither telecom nor the backend's handoff endpoint was reached.
        assertTrue(telecom.requestsNamed("answerCall").isEmpty() && backend.requests("POST", "ai-handoffs").isEmpty())

        // Only the backend knows of the new credits: the flow has to refresh the account.
        backend.setCredits("user-1", 3)
        // This tap only gets through if the flow fetches the account again instead of keeping the
        // earlier zero.
        tap("Answer with AI")
        waitUntil { telecom.requestsNamed("answerCall").isNotEmpty() }
        // After the answer, the caller's call turns active; only then is the outgoing call to
        // AI_LINE awaited.
        telecom.updateCall("c1", CALLER, Call.STATE_ACTIVE)
        waitUntil { shadowOf(telecomManager).allOutgoingCalls.isNotEmpty() }
        assertEquals(AI_LINE, shadowOf(telecomManager).lastOutgoingCall.address.schemeSpecificPart)
        // The caller's leg is muted, and one credit is spent: 3 becomes 2.
        assertTrue("mute true" in telecom.requests)
        assertEquals(2, backend.credits())
        // single(): exactly one handoff was created for this answer.
        val handoffId = synchronized(backend.stub) { backend.stub.handoffs.keys.single() }

        // Telecom reports the AI leg, conferenceable with the caller.
        telecom.addCall("c2", AI_LINE, Call.STATE_ACTIVE, Call.Details.DIRECTION_OUTGOING, conferenceableIds = listOf("c1"))
        // The app merges the AI leg with the caller without any tap once telecom reports them as
        // conferenceable.
        waitUntil { "conference c2 c1" in telecom.requests }
        waitUntil { backend.requests("POST", "usage-events").any { "ai_mode_started" in it.body } }

        // Agent commands come in through the stub: one send_dtmf carries the tones "12", and the
        // other carries none.
        val tones = backend.stub.agentSendCommand(handoffId, "send_dtmf", mapOf("tones" to "12"))
        val noTones = backend.stub.agentSendCommand(handoffId, "send_dtmf")
        // Only the second command is awaited; the checks on the first then rely on it having been
        // handled by this point.
        waitUntil { commandStatus(handoffId, noTones) == "failed" }
        // Each digit of "12" becomes its own tone on the caller's call c1.
        assertEquals(listOf("playDtmfTone c1 1", "playDtmfTone c1 2"), telecom.requestsNamed("playDtmfTone"))
        // Every command is patched to processing first and then to its final status; the command
        // with no tones ends as failed.
        assertEquals(listOf("processing", "completed"), patchedStatuses(tones))
        assertEquals(listOf("processing", "failed"), patchedStatuses(noTones))

        val hangUp = backend.stub.agentSendCommand(handoffId, "hang_up_call")
        waitUntil { commandStatus(handoffId, hangUp) == "completed" }
        assertEquals(setOf("disconnectCall c1", "disconnectCall c2"), telecom.requestsNamed("disconnectCall").toSet())
    }

    @Test
    fun ignoreWithAiSaysWhyItCannotElseRequestsAiVoicemailAndRejectsTheCall() {
        open("c1", CALLER)
        tap("Ignore with AI")
        // The refusals come in order: sign-in first, then carrier setup.
        assertEquals("Sign in before using AI voicemail.", ShadowToast.getTextOfLatestToast())

        backend.signIn(credits = 2)
        tap("Ignore with AI")
        assertEquals("Pick your carrier in Settings and finish AI voicemail setup before using Ignore with AI.", ShadowToast.getTextOfLatestToast())
        // The carrier refusal happens before any handoff request is sent.
        assertTrue(backend.requests("POST", "ai-handoffs").isEmpty())

        // With a carrier id set, the third tap gets through.
        app.container.appPreferences.aiVoicemailCarrierId = "att"
        tap("Ignore with AI")
        // The caller is rejected, not answered. The handoff's mode records AI voicemail, and 2
        // credits become 1.
        waitUntil { "rejectCall c1 false null" in telecom.requests }
        assertEquals("ai_voicemail", synchronized(backend.stub) { backend.stub.handoffs.values.single().mode })
        assertEquals(1, backend.credits())
        assertTrue(telecom.requestsNamed("answerCall").isEmpty())
    }

    /**
     * Adds the call to telecom, checks that this started CallActivity, and builds that same
     * intent's activity. setup() takes it to resumed and visible before the UI is settled.
     */
    private fun open(id: String, number: String, state: Int = Call.STATE_RINGING): CallActivity {
        telecom.addCall(id, number, state)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, intent.component?.className)
        screen = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        compose.waitForIdle()
        return screen!!.get()
    }

    /**
     * Scrolls first because a button may sit below the visible area. waitForIdle lets the tap's
     * effects settle before the next check.
     */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Picks a chooser entry by label. The current route's entry starts with "✓ ", so that prefix
     * is dropped before comparing; TelecomHost.idle() then delivers the route change.
     */
    private fun chooseRoute(label: String) {
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        dialog.clickOnItem(dialog.items.indexOfFirst { it.toString().removePrefix("✓ ") == label })
        TelecomHost.idle()
    }

    /**
     * Throws if the handoff is unknown or if the command id does not appear exactly once in its
     * list.
     */
    private fun commandStatus(handoffId: String, commandId: String) =
        synchronized(backend.stub) { backend.stub.handoffs.getValue(handoffId).commands.single { it.commandId == commandId }.status }

    /**
     * Takes every PATCH sent to this command's path, in order, and keeps only the status field of
     * each JSON body.
     */
    private fun patchedStatuses(commandId: String) =
        backend.requests("PATCH", "/commands/$commandId").map { JSONObject(it.body).getString("status") }

    private companion object {
        const val CALLER = "+15550104444"
        const val AI_LINE = "+15550100200"
        /**
         * Two-way video needs both the local and the remote bidirectional support flags.
         */
        const val VIDEO = Call.Details.CAPABILITY_SUPPORTS_VT_LOCAL_BIDIRECTIONAL or Call.Details.CAPABILITY_SUPPORTS_VT_REMOTE_BIDIRECTIONAL
        /**
         * Hold and mute capabilities, which the video update in the second test carries alongside
         * VIDEO.
         */
        const val CAPABILITIES = Call.Details.CAPABILITY_HOLD or Call.Details.CAPABILITY_SUPPORT_HOLD or Call.Details.CAPABILITY_MUTE
    }
}
