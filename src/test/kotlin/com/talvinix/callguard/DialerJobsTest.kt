/*
 * Holds DialerScreen, the helper every dialer test drives the UI through. It also holds tests of
 * the main screen's local jobs: dialling, contacts, recents, saved look and behaviour settings,
 * and the permission and role rows. DialerScreen launches DialerActivity through ActivityScenario,
 * and every wait advances the main Looper in 100 ms steps between polls. A click waits for its
 * target, scrolls a list to the target when it has not been composed yet, and settles the UI
 * afterwards. Permission and role prompts are answered by granting through the shadow application
 * and delivering the activity result directly.
 */
package com.talvinix.callguard

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.provider.ContactsContract
import android.telecom.TelecomManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.width
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvinix.callguard.data.screening.CallEvent
import com.talvinix.callguard.telecom.ActiveCallManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowRoleManager

/** Drives DialerActivity's screen as a user would; coroutines run on the main Looper, so waiting idles it. */
internal class DialerScreen(private val compose: ComposeTestRule, intent: Intent? = null) : AutoCloseable {
    val app: CallGuardApplication = ApplicationProvider.getApplicationContext()
    /**
     * Launched when the helper is built: a given intent is used as it is, otherwise a plain
     * launch.
     */
    val scenario: ActivityScenario<DialerActivity> =
        if (intent == null) ActivityScenario.launch(DialerActivity::class.java) else ActivityScenario.launch(intent)
    /**
     * onActivity runs its block on the main thread before it returns, so the lateinit is set by
     * the time it is read.
     */
    val activity: DialerActivity get() { lateinit var a: DialerActivity; scenario.onActivity { a = it }; return a }

    /**
     * Waits up to 10 s. Each poll first advances the main Looper by 100 ms, so pending work can
     * finish before the condition is checked.
     */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /**
     * True when at least one node matches; this check never fails when none does.
     */
    fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    fun shows(text: String) = shows(hasText(text))
    fun waitFor(text: String) = waitUntil { shows(text) }

    /** Clicks the clickable node with [text], scrolling the screen's list to it first when there is one. */
    fun click(text: String) = click(hasText(text) and hasClickAction())

    fun click(matcher: SemanticsMatcher) {
        // Waits for either the target or a scrollable list, since a lazy list may not have
        // composed the target yet.
        waitUntil { shows(matcher) || shows(hasScrollToNodeAction()) }
        if (!shows(matcher)) compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        // Several nodes can match; the first one is clicked.
        compose.onAllNodes(matcher)[0].performClick()
        compose.waitForIdle()
    }

    fun tab(tab: PhoneTab) = click(tab.label)

    /**
     * Finds the text field by the text it currently shows, such as its label, and types into it.
     */
    fun type(field: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)
        compose.waitForIdle()
    }

    /** Texts of the clickable rows, top to bottom. */
    fun rowTitles() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }

    /** Answers the pending runtime permission request as the system's dialog does once the user allows it. */
    fun allowRequestedPermission(): String {
        // The pending request is the activity the screen started for a result when it asked for
        // the permission.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // The permissions are granted first, and then the result reports each of them as granted,
        // so the screen sees the same outcome whether it reads the result or checks again.
        shadowOf(app).grantPermissions(*names)
        val result = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        compose.waitForIdle()
        // single(): each request tested here asks for exactly one permission.
        return names.single()
    }

    /**
     * Numbers of outgoing calls, in the order the shadow TelecomManager recorded them.
     */
    fun placedCalls() = shadowOf(app.getSystemService(TelecomManager::class.java)!!).allOutgoingCalls.map { it.address.schemeSpecificPart }

    override fun close() {
        // Settles pending UI work before the activity is closed.
        compose.waitForIdle()
        scenario.close()
    }
}

@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DialerJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: CallGuardApplication = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // ActiveCallManager is shared across tests, so each test starts with no calls left over.
        ActiveCallManager.clear()
        // Two contacts are stored with spaces in their numbers.
        FakeContactsProvider.install(
            FakeContactsProvider.Entry(1, "Mom", "+1 555 010 7788"),
            FakeContactsProvider.Entry(2, "Bob Stone", "+1 555 010 2222"),
        )
    }

    /**
     * hasClickAction limits the match to pressable nodes; click() then takes the first match.
     */
    private fun key(digit: String) = hasText(digit) and hasClickAction()

    @Test
    fun dialBuildsTheNumberAndPlacesItOnceCallPhoneIsAllowed() = DialerScreen(compose).use { screen ->
        "55501234".forEach { screen.click(key(it.toString())) }
        assertTrue(screen.shows("55501234"))
        // Eight digits are typed, and Delete drops only the last one.
        screen.click("Delete")
        assertTrue(screen.shows("5550123"))

        // Without CALL_PHONE the first Call places nothing and asks for the permission; once it is
        // granted, the waiting number is dialled with no second tap.
        screen.click("Call")
        assertTrue(screen.placedCalls().isEmpty())
        assertEquals(Manifest.permission.CALL_PHONE, screen.allowRequestedPermission())
        assertEquals(listOf("5550123"), screen.placedCalls())
    }

    @Test
    fun createContactOpensTheEditorWithTheDialedNumber() = DialerScreen(compose).use { screen ->
        "5550199".forEach { screen.click(key(it.toString())) }
        screen.click("Create contact")
        val editor = shadowOf(screen.activity).nextStartedActivityForResult.intent
        assertEquals(ContactsContract.Intents.Insert.ACTION, editor.action)
        // The editor gets the typed number as its phone extra.
        assertEquals("5550199", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE))
    }

    @Test
    fun contactsAskForAccessThenFilterAndCallTheTappedContact() = DialerScreen(compose).use { screen ->
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // CALL_PHONE was granted up front so tapping a contact dials at once; contacts access is
        // asked for through the screen.
        screen.tab(PhoneTab.CONTACTS)
        screen.click("Allow contacts access")
        assertEquals(Manifest.permission.READ_CONTACTS, screen.allowRequestedPermission())
        screen.waitFor("Bob Stone")

        // "mo" keeps only the matching contact. The list updates later, hence the wait.
        screen.type("Search contacts", "mo")
        screen.waitUntil { !screen.shows("Bob Stone") }
        screen.click("Mom")
        // The stored number with spaces is dialled without them.
        assertEquals(listOf("+15550107788"), screen.placedCalls())
    }

    @Test
    fun recentsListNewestFirstFilterMissedClearTheBadgeAndRedialIntoTheKeypad() {
        // Events are appended out of time order (30 s, 10 s, then 20 s ago): one answered, one
        // ignored, one with no action.
        val now = System.currentTimeMillis()
        fun event(ago: Long, number: String, action: String?) =
            CallEvent(now - ago, number, null, "Screened", "ALLOW", 0, emptyList(), false, userAction = action)
        app.container.callEventStore.append(event(30_000, "+15550100001", "ANSWER"))
        app.container.callEventStore.append(event(10_000, "+15550100003", "IGNORE"))
        app.container.callEventStore.append(event(20_000, "+15550100002", null))
        // Before the tab is opened, its badge counts the three events as unseen; opening it clears
        // the badge.
        DialerScreen(compose).use { screen ->
            assertTrue(screen.shows(hasText("Recents") and hasContentDescription("3 unseen")))
            screen.tab(PhoneTab.RECENTS)
            screen.waitUntil { !screen.shows(hasContentDescription("3 unseen")) }
            // Sorted by time, newest first, not by append order.
            assertEquals(listOf("+15550100003", "+15550100002", "+15550100001"), screen.rowTitles().filter { it.startsWith("+1555") })

            screen.click("Missed")
            // Missed keeps the ignored event and the one with no action, and drops the answered
            // one.
            assertEquals(listOf("+15550100003", "+15550100002"), screen.rowTitles().filter { it.startsWith("+1555") })
            // Tapping a row puts its number on the keypad, where Create contact is offered.
            screen.click("+15550100002")
            screen.waitFor("Create contact")
            assertTrue(screen.shows("+15550100002"))
        }
    }

    @Test
    fun characterLookAndAiActionsAreSavedAndShownAfterARestart() {
        // Width of the 5 key in the layout; the default look's keys are 80 dp.
        fun keySize() = compose.onNode(key("5")).getUnclippedBoundsInRoot().width
        DialerScreen(compose).use { screen ->
            assertEquals(80.dp, keySize())
            screen.tab(PhoneTab.SETTINGS)
            screen.click("Characters")
            screen.click("Cat Lady")
            screen.click("Appearance")
            screen.click("Translucent")
            screen.click("Call Behavior")
            screen.click("Show AI handoff actions")
        }
        // A second launch of the activity must read back every choice the first one saved.
        DialerScreen(compose).use { screen ->
            // The Translucent look's keypad keys are 84 dp.
            assertEquals(84.dp, keySize())
            screen.tab(PhoneTab.SETTINGS)
            screen.click("Characters")
            // The selected and on states are read from semantics, not from how the rows look.
            compose.onNode(hasText("Cat Lady") and hasClickAction()).assertIsSelected()
            screen.click("Appearance")
            compose.onNode(hasText("Translucent") and hasClickAction()).assertIsSelected()
            screen.click("Call Behavior")
            compose.onNode(hasText("Show AI handoff actions") and hasClickAction()).assertIsOn()
        }
    }

    @Test
    fun permissionAndRoleRowsAskForWhatTheyNameAndShowTheResult() = DialerScreen(compose).use { screen ->
        screen.tab(PhoneTab.SETTINGS)
        screen.click("Permissions")
        // Each Enable click takes the first Enable still shown. After a grant, that row shows
        // Granted, so the next click reaches the next role.
        for ((index, role) in listOf(RoleManager.ROLE_DIALER, RoleManager.ROLE_CALL_SCREENING).withIndex()) {
            screen.click("Enable")
            val request = shadowOf(screen.activity).nextStartedActivityForResult.intent
            assertEquals(role, request.getStringExtra(Intent.EXTRA_ROLE_NAME))
            // The role is added before the result comes back, so the screen finds it held when it
            // checks again.
            ShadowRoleManager.addRoleHolder(role, app.packageName, Process.myUserHandle())
            shadowOf(screen.activity).receiveResult(request, Activity.RESULT_OK, null)
            // The count of Granted rows grows by one per role.
            screen.waitUntil { compose.onAllNodes(hasText("Granted")).fetchSemanticsNodes().size == index + 1 }
        }
        val permissions = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)
        for ((index, permission) in permissions.withIndex()) {
            screen.click("Allow")
            assertEquals(permission, screen.allowRequestedPermission())
            // Both roles are already granted, so the count is index + 3.
            screen.waitUntil { compose.onAllNodes(hasText("Granted")).fetchSemanticsNodes().size == index + 3 }
        }
        // No Allow button is left once all three permissions are granted.
        assertFalse(screen.shows(hasText("Allow") and hasClickAction()))
    }
}
