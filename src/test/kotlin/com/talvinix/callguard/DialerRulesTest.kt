/*
 * Unit tests for the main screen's rules. They cover four things: the tab-selection closure,
 * counting unseen recent calls, the Missed and Ignored filters on call events and AI call
 * summaries, and when a pending callback goes stale. The tab test runs the closure against a live
 * DialerScreen activity. The other tests call the rule functions directly, using records built by
 * event and summary.
 */
package com.talvinix.callguard

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.ContactsContract
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.talvinix.callguard.data.handoff.AiCallSummaryRecord
import com.talvinix.callguard.data.screening.CallEvent
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the main screen's jobs rest on. */
@RunWith(HostRunner::class)
class DialerRulesTest {
    // The screen composes under the rule: a composition outside it leaves Compose's snapshot
    // notifications bound to a dead dispatcher and stalls the next Compose test in this JVM.
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Builds a CallEvent that varies only in its time and its userAction, because these are the
     * two fields the tests below change.
     */
    private fun event(at: Long, action: String? = null) =
        CallEvent(at, "+15550100001", null, "Screened", "ALLOW", 0, emptyList(), false, userAction = action)

    /**
     * Builds an AiCallSummaryRecord that varies in callback number, status, detection time and
     * update time. updatedAt has a fixed default, so only the staleness test sets it.
     */
    private fun summary(number: String?, status: String?, detectedAt: String? = null, updatedAt: String = "2026-01-01T00:00:00Z") =
        AiCallSummaryRecord("h", "+15550100001", null, "Likely spam", "completed", null, null, number, status, detectedAt, updatedAt)

    @Test
    fun tabSelectionSwitchesTabsMarksRecentsViewedAndSendsContactsToTheContactsApp() = DialerScreen(compose).use { screen ->
        val activity = screen.activity
        // The current tab is held as Compose state, which the closure writes to when a tab is
        // chosen.
        val selected = mutableStateOf(PhoneTab.KEYPAD)
        // Counts how often the closure reports that Recents was viewed.
        var viewed = 0
        val select = DialerActivityOnCreateHandleTabSelectionClosure1x1x1(activity, { viewed++ }, selected)

        // Settings switches the tab without counting a view. Recents then raises the count to 1,
        // and Keypad leaves it at 1, so only Recents marks calls as seen.
        select(PhoneTab.SETTINGS)
        assertEquals(PhoneTab.SETTINGS to 0, selected.value to viewed)
        select(PhoneTab.RECENTS)
        assertEquals(PhoneTab.RECENTS to 1, selected.value to viewed)
        select(PhoneTab.KEYPAD)
        assertEquals(PhoneTab.KEYPAD to 1, selected.value to viewed)

        // With a contacts app on the phone, Contacts opens it and the screen stays where it was.
        val contactsApp = Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI)
        // Registering a resolvable contacts activity makes the ACTION_VIEW intent on the contacts
        // URI resolve, so the Contacts branch opens that app.
        val people = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.contacts"; name = "People" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(contactsApp, people)
        select(PhoneTab.CONTACTS)
        // Contacts is not kept as a tab: the selection stays on KEYPAD and the next started
        // activity carries the contacts URI.
        assertEquals(PhoneTab.KEYPAD, selected.value)
        assertEquals(ContactsContract.Contacts.CONTENT_URI, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun unseenCountsOnlyCallsAfterRecentsWasLastViewed() {
        // The events are listed newest first, at 3000, 2000 and 1000 ms.
        val events = listOf(event(3_000), event(2_000), event(1_000))
        assertEquals(3, countUnseenRecents(events, 0))
        // A call at exactly the last-viewed time counts as seen, so with 2000 only the call at
        // 3000 is unseen.
        assertEquals(1, countUnseenRecents(events, 2_000))
        assertEquals(0, countUnseenRecents(events, 3_000))
    }

    @Test
    fun missedFiltersKeepUnansweredIgnoredAndAiVoicemailCallsAndSummariesWithACallbackNumber() {
        // Five calls with no userAction, IGNORE, the two AI voicemail outcomes, and ANSWER, in
        // that order.
        val calls = listOf(null, "IGNORE", "SEND_TO_AI_VOICEMAIL", "SEND_TO_AI_VOICEMAIL_FAILED", "ANSWER").map { event(1, it) }
        // MISSED keeps every outcome except ANSWER, and a call with no recorded action counts as
        // missed.
        assertEquals(listOf(true, true, true, true, false), calls.map { it.matchesFilter(RecentCallFilter.MISSED) })
        assertEquals(calls, calls.filter { it.matchesFilter(RecentCallFilter.ALL) })

        val summaries = listOf(
            summary("+15550109999", null),
            summary("+15550109999", "pending"),
            summary("+15550109999", "callback_started"),
            summary("+15550109999", "IGNORED"),
            summary(" ", null),
            summary(null, null),
        )
        fun shown(filter: RecentSummaryFilter) = summaries.map { it.matchesFilter(filter) }
        assertEquals(listOf(true, true, true, true, true, true), shown(RecentSummaryFilter.ALL_CALLS))
        // MISSED_CALLS needs a callback number and a status other than ignored. The blank " "
        // number is treated as no number, just like null.
        assertEquals(listOf(true, true, true, false, false, false), shown(RecentSummaryFilter.MISSED_CALLS))
        // IGNORED matches only the upper-case "IGNORED" status among these six summaries.
        assertEquals(listOf(false, false, false, true, false, false), shown(RecentSummaryFilter.IGNORED))
    }

    @Test
    fun aPendingCallbackGoesStaleFourHoursAfterItsNumberWasFound() {
        val found = Instant.parse("2026-03-01T10:00:00Z")
        // Four hours in milliseconds: 4 × 3,600,000 = 14,400,000.
        val window = 4 * 60 * 60 * 1000L
        val now = found.toEpochMilli() + window
        val pending = summary("+15550109999", "pending", detectedAt = found.toString())
        // The boundary is inclusive: exactly four hours after detection is already stale, while
        // one millisecond earlier is not.
        assertEquals(true, pending.isStaleCallback(now))
        assertEquals(false, pending.isStaleCallback(now - 1))
        // No status counts as pending; without a detection time the summary's update time is used.
        assertEquals(true, summary("+15550109999", null, updatedAt = found.toString()).isStaleCallback(now))
        assertEquals(false, summary("+15550109999", null, updatedAt = found.toString()).isStaleCallback(now - 1))
        // Only a pending callback with a number and a readable time can go stale.
        assertEquals(false, summary("+15550109999", "callback_started", detectedAt = found.toString()).isStaleCallback(now))
        assertEquals(false, summary("+15550109999", "ignored", detectedAt = found.toString()).isStaleCallback(now))
        assertEquals(false, summary(null, "pending", detectedAt = found.toString()).isStaleCallback(now))
        // The default update time lies more than four hours before now. A false result here
        // therefore shows that an unreadable detection time does not fall back to the update time.
        assertEquals(false, summary("+15550109999", "pending", detectedAt = "yesterday").isStaleCallback(now))
    }
}
