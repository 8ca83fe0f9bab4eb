/*
 * Drives the AI voicemail carrier section of DialerActivity's Settings through Compose test APIs
 * on Robolectric. Each scenario goes through carrierSettings, which starts a fresh TestBackend,
 * signs in and opens the section. The SIM operator set on the shadow TelephonyManager decides
 * whether a carrier is detected. A dialled code shows up either as a Telecom outgoing call or as
 * an ACTION_DIAL intent, depending on whether the app holds the dialer role and CALL_PHONE. The
 * last test checks the code builders directly.
 */
package com.talvinix.callguard

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.os.Process
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowRoleManager

/** AI voicemail carrier setup through DialerActivity's Settings, against the stub backend. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class VoicemailSetupJobsTest {
    /**
     * An empty rule starts no activity of its own; it finds the one that ActivityScenario launches
     * in carrierSettings.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val backends = mutableListOf<TestBackend>()
    /**
     * These getters use the latest backend, so they throw until carrierSettings has run at least
     * once in the test.
     */
    private val app get() = backends.last().app
    private val prefs get() = app.container.appPreferences
    private val outgoing get() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.map { it.address.schemeSpecificPart }

    /**
     * Stops every backend the test started, since one test may start two.
     */
    @After
    fun tearDown() = backends.forEach { it.stop() }

    @Test
    fun setUpDetectsTheSimCarrierOrListsTheSupportedOnes() = carrierSettings { scenario ->
        click(button("Set up carrier"))
        waitUntil { shown(CHOOSE_BELOW) }
        listOf("AT&T", "T-Mobile", "Verizon").forEach { compose.onNode(hasText(it) and isSelectable()).assertExists() }

        sim(scenario, "310410")
        click(button("Set up carrier"))
        waitUntil { shown("AT&T is your carrier.") }
        compose.onNode(button("Confirm AT&T")).assertExists()
    }

    @Test
    fun confirmingSavesTheCarrierAndDialsItsCodeOnlyWithAVoicemailNumber() {
        // With a null voicemail number the stub leaves targetNumber out of the snapshot, and the
        // carrier must stay unsaved.
        carrierSettings(voicemailNumber = null, simOperator = "310410") {
            compose.onNode(hasText("CallGuard AI voicemail number is not configured yet.")).assertExists()
            compose.onNode(button("Set up carrier")).assertIsNotEnabled()
        }
        assertEquals("", prefs.aiVoicemailCarrierId)

        // Held dialer role and CALL_PHONE: the code is placed through Telecom.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_DIALER, app.packageName, Process.myUserHandle())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        carrierSettings(simOperator = "310410") {
            click(button("Set up carrier"))
            waitUntil { shown("Confirm AT&T") }
            click(button("Confirm AT&T"))
            assertEquals("att" to true, prefs.aiVoicemailCarrierId to prefs.aiVoicemailCarrierVerified)
            compose.onNode(button("Reset")).assertExists()
        }
        // Read after the scenario has closed: the only call placed is the AT&T enable code with
        // the backend's voicemail number.
        assertEquals(listOf("**67*+15550100300#"), outgoing)
    }

    @Test
    fun turnOffDialsTheDisableCodeAndResetClearsTheCarrierAndDetectsAgain() = carrierSettings {
        click(button("Set up carrier"))
        waitUntil { shown(CHOOSE_BELOW) }
        // isSelectable picks the choice row rather than another node with the same text.
        click(hasText("Verizon") and isSelectable())
        // No dialer role: the code opens in the dialer.
        click(button("Turn Off Call Forwarding"))
        assertEquals("*73", dialed())

        click(button("Confirm Verizon"))
        waitUntil { shown("Reset") }
        click(button("Reset"))
        assertEquals("" to false, prefs.aiVoicemailCarrierId to prefs.aiVoicemailCarrierVerified)
        waitUntil { shown(CHOOSE_BELOW) }
    }

    @Test
    fun eachCarrierBuildsItsBusyForwardingCodes() {
        // A formatted number. The expected codes show it reduced to +15550100300 for AT&T and
        // T-Mobile, and to the digits 15550100300 after *7 for Verizon.
        val number = "+1 (555) 010-0300"
        assertEquals(
            listOf("att **67*+15550100300# ##67#", "tmobile **67*+15550100300# ##67#", "verizon *715550100300 *73"),
            AiVoicemailCarrier.entries.map { "${it.id} ${it.buildEnableBusyForwardingCode(number)} ${it.buildDisableBusyForwardingCode()}" },
        )
    }

    /**
     * Signs in on a new stub backend, opens Settings once the activity has applied the backend's
     * account snapshot (its credits, 7, mark it), and expands "Set up carrier".
     */
    private fun carrierSettings(
        voicemailNumber: String? = "+15550100300",
        simOperator: String = "00101",
        block: (ActivityScenario<DialerActivity>) -> Unit,
    ) {
        val backend = TestBackend(voicemailNumber).also { backends += it }
        backend.signIn()
        // signIn set the app's credit repository to 0, so the 7 awaited below can only come from
        // the backend's account snapshot.
        backend.setCredits("user-1", 7)
        ActivityScenario.launch(DialerActivity::class.java).use { scenario ->
            sim(scenario, simOperator)
            compose.onNode(hasText("Settings") and hasClickAction()).performClick()
            waitUntil { app.container.creditRepository.getCredits() == 7 }
            click(hasText("Set up carrier") and hasClickAction())
            block(scenario)
            compose.waitForIdle()
        }
    }

    private fun sim(scenario: ActivityScenario<DialerActivity>, operator: String) =
        scenario.onActivity { shadowOf(it.getSystemService(TelephonyManager::class.java)).setSimOperator(operator) }

    private fun button(text: String) = hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    private fun click(matcher: SemanticsMatcher) {
        // onNode requires exactly one scrollable node; scrolling first brings a row below the fold
        // into view before the click.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        compose.onNode(matcher).performClick()
        compose.waitForIdle()
    }

    /**
     * Returns false instead of throwing, so waitUntil can poll it.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun dialed(): String? {
        // Drains every queued started activity and keeps the last dial intent; if there is none,
        // the result is null.
        val dial = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.action == Intent.ACTION_DIAL }
        // Fails if the code was placed as a Telecom call instead of being opened in the dialer.
        assertTrue(outgoing.isEmpty())
        return dial?.data?.schemeSpecificPart
    }

    private companion object {
        const val CHOOSE_BELOW = "We couldn't detect your carrier automatically. Choose it below."
    }
}
