/*
 * Checks that the look chosen in Settings → Appearance is saved and applied. Picking Translucent
 * stores its id and turns both the dialer and the in-call screen dark. An unknown stored id falls
 * back to the classic light background. Each check draws the activity's decor view and samples a
 * single pixel, so the assertions depend on native graphics and the fixed screen qualifiers.
 */
package com.talvinix.callguard

import android.app.Activity
import android.graphics.Color
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The look chosen in Settings → Appearance themes the main screen and the in-call screen. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LookJobsTest {
    /**
     * The empty compose rule finds the Compose content of activities launched through
     * ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val app = backend.app

    @After
    fun tearDown() = backend.stop()

    @Test
    fun choosingTranslucentSavesItRethemesBothScreensAndAnUnknownIdShowsClassic() {
        ActivityScenario.launch(DialerActivity::class.java).use { scenario ->
            compose.onNode(hasText("Settings") and hasClickAction()).performClick()
            compose.onNode(hasText("Appearance") and hasClickAction()).performClick()
            compose.waitForIdle()
            // Before anything is chosen, the classic light background is shown.
            assertEquals(CLASSIC_LIGHT_BACKGROUND, background(scenario))

            val translucent = hasText("Translucent") and isSelectable()
            // Translucent may be off screen, so the scrollable list is scrolled to it before
            // clicking.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(translucent)
            compose.onNode(translucent).performClick()
            compose.waitForIdle()
            assertEquals("translucent", app.container.appPreferences.selectedUiLookId)
            assertDark(background(scenario))
        }

        // Adding a call starts the in-call activity. The intent is taken from the app's started
        // activities and launched by hand.
        TelecomHost().addCall("c1", "+15550107788")
        val callScreen = shadowOf(app).nextStartedActivity
        ActivityScenario.launch<CallActivity>(callScreen).use { assertDark(background(it)) }

        // The setting is read when the activity starts, so the next launch shows the fallback
        // look.
        app.container.appPreferences.selectedUiLookId = "no-such-look"
        ActivityScenario.launch<CallActivity>(callScreen).use { assertEquals(CLASSIC_LIGHT_BACKGROUND, background(it)) }
    }

    /** The screen's background at its left edge, halfway down (inside the look's side padding). */
    private fun <A : Activity> background(scenario: ActivityScenario<A>): Int {
        // Waits for pending recomposition, so the bitmap shows the look just chosen.
        compose.waitForIdle()
        var pixel = 0
        // Samples x = 6 on the middle row of the drawn decor view.
        scenario.onActivity { pixel = it.window.decorView.drawToBitmap().run { getPixel(6, height / 2) } }
        return pixel
    }

    // Translucent's gradients run through deep blues and purples.
    private fun assertDark(pixel: Int) =
        assertTrue("#%08X is not dark".format(pixel), maxOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel)) < 0x80)

    private companion object {
        // Compared with getPixel's ARGB int, so the sampled pixel must match it exactly.
        const val CLASSIC_LIGHT_BACKGROUND = 0xFFF8F9FC.toInt()
    }
}
