/*
 * Tests the AI handoff's background jobs against the TestBackend. One test checks usage metering:
 * its start, heartbeat and end events, their elapsed seconds, and the credits left afterwards. The
 * other runs the callback follow-up worker, checks that each candidate is notified once, and sends
 * both notification actions to the backend. Metering runs on a test dispatcher with the system
 * clock moved by hand. Notification actions are followed by TelecomHost.idle and waitUntil before
 * asserting.
 */
package com.talvinix.callguard

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.talvinix.callguard.data.handoff.AiHandoffModes
import com.talvinix.callguard.data.handoff.AiHandoffRequest
import com.talvinix.callguard.data.handoff.AiUsageMeteringManager
import com.talvinix.callguard.data.handoff.CallbackCandidateFollowUpWorker
import com.talvinix.callguard.data.handoff.CallbackCandidateNotifier
import com.talvinix.callguard.telecom.ActiveCallUiState
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(HostRunner::class)
class HandoffJobsTest {
    /**
     * A new backend per test, stopped in tearDown, whose application gives access to the app's
     * container.
     */
    private val backend = TestBackend()
    private val app = backend.app

    @After
    fun tearDown() = backend.stop()

    /**
     * Requests a handoff for the same user and caller each time. The mode defaults to conference
     * live.
     */
    private fun requestHandoff(mode: String = AiHandoffModes.CONFERENCE_LIVE) =
        app.container.aiHandoffRepository.requestHandoff(
            AiHandoffRequest("user-1", "+15550104444", null, "Likely spam", 85, "SILENCE", handoffMode = mode),
        )

    @Test
    fun meteringReportsStartHeartbeatAndEndAndStoresRemainingCredits() {
        backend.signIn(credits = 10)
        val handoff = requestHandoff()
        val manager = AiUsageMeteringManager(app.container.creditRepository, app.container.aiHandoffRepository)
        // The heartbeat loop waits a minute: run the manager's scope on virtual time.
        val dispatcher = StandardTestDispatcher()
        // The private "scope" field is swapped by reflection for one on the test dispatcher. This
        // must happen before reconcile launches the heartbeat loop.
        AiUsageMeteringManager::class.java.getDeclaredField("scope").apply { isAccessible = true }
            .set(manager, CoroutineScope(SupervisorJob() + dispatcher))
        // The live state uses the metering session id returned with the handoff. The !! fails the
        // test if none was issued.
        val live = ActiveCallUiState(isVisible = true, handoffId = handoff.handoffId, meteringSessionId = handoff.meteringSessionId!!, isConferenceLive = true)

        runBlocking { manager.reconcile(live) }
        // The shadow clock drives the reported elapsed seconds, while the dispatcher drives the
        // loop's one-minute wait. Both have to move forward.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        dispatcher.scheduler.advanceTimeBy(61_001)
        // Polls until the backend has recorded the heartbeat, running any newly ready dispatcher
        // tasks between short sleeps.
        while (backend.requests("POST", "usage-events").size < 2) {
            Thread.sleep(10)
            dispatcher.scheduler.runCurrent()
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(64))
        runBlocking { manager.reconcile(ActiveCallUiState()) }

        val events = backend.requests("POST", "usage-events").map { org.json.JSONObject(it.body) }
        assertEquals(listOf("ai_mode_started", "ai_mode_heartbeat", "ai_mode_ended"), events.map { it.getString("eventType") })
        // Elapsed seconds build up from the clock advances: 0, then 61, then 61 + 64 = 125.
        assertEquals(listOf(0, 61, 125), events.map { it.getInt("aiModeElapsedSeconds") })
        assertEquals("call_ended", events.last().getString("reason"))
        // 1 to start, then per started minute: 3 minutes in all.
        assertEquals(7, backend.credits())
        assertEquals(7, app.container.creditRepository.getCredits())
    }

    @Test
    fun callbackCandidatesNotifyOnceAndTheirActionsReachTheBackend() {
        // Notifications are only posted once this permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(credits = 5)
        val first = requestHandoff().handoffId
        val second = requestHandoff().handoffId
        // Only the first candidate gets a note, so the two notification texts differ in format.
        backend.stub.agentHeardCallback(first, "+15550109999", "Wants a callback about the invoice")
        backend.stub.agentHeardCallback(second, "+15550108888")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        val worker = TestListenableWorkerBuilder<CallbackCandidateFollowUpWorker>(app).build()
        // The worker is built and run directly, so no WorkManager scheduling is involved.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(2, notifications.allNotifications.size)
        // Each candidate is shown once: the poller's next round finds nothing new.
        assertEquals(0, runBlocking {
            // pollAndShow returns how many notifications it posted. Both candidates were already
            // marked as notified, so it posts none.
            CallbackCandidateNotifier.pollAndShow(app, app.container.appPreferences, app.container.authRepository, app.container.aiHandoffRepository)
        })

        val firstNotification = notifications.allNotifications.first { it.text().orEmpty().startsWith("+15550109999") }
        // The text is the number, a bullet, and the note. Without a note it is the number alone,
        // as the second notification's lookup relies on.
        assertEquals("+15550109999 • Wants a callback about the invoice", firstNotification.text())
        firstNotification.actions.first { it.title == "Callback with AI" }.actionIntent.send()
        TelecomHost.idle()
        waitUntil { notifications.allNotifications.any { it.title() == "AI callback started" } }
        assertEquals("callback_started", backend.stub.handoffs.getValue(first).callbackStatus)
        // The AI callback used 3 of the 5 credits.
        assertEquals(2, app.container.creditRepository.getCredits())

        val secondNotification = notifications.allNotifications.first { it.text() == "+15550108888" }
        secondNotification.actions.first { it.title == "Ignore" }.actionIntent.send()
        TelecomHost.idle()
        // Ignoring removes that candidate's notification, leaving only the "AI callback started"
        // one.
        waitUntil { notifications.allNotifications.size == 1 }
        assertEquals("ignored", backend.stub.handoffs.getValue(second).callbackStatus)
        // Ignoring also clears the candidate's notified mark.
        assertTrue(!app.container.appPreferences.wasCallbackCandidateNotified(second))
    }
}

/**
 * Reads the standard android.text extra that Notification builders fill.
 */
private fun android.app.Notification.text() = extras.getCharSequence("android.text")?.toString()

private fun android.app.Notification.title() = extras.getCharSequence("android.title")?.toString()
