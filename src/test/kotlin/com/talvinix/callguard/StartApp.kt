package com.talvinix.callguard

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, with Robolectric as the host (run: mvn test -Dtest=StartApp). It starts the
 * replacement backend from stubs/ on 127.0.0.1, points the app's backend_base_url setting at it,
 * lets Robolectric create CallGuardApplication and the launcher DialerActivity as Android would,
 * and writes what each main tab shows to target/start/: a PNG screenshot and the texts on screen.
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = TestBackend()
        val out = File("target/start").apply { mkdirs() }
        ActivityScenario.launch(DialerActivity::class.java).use { scenario ->
            for (tab in PhoneTab.entries.filter { it != PhoneTab.CONTACTS }) {
                compose.onNode(hasText(tab.label) and hasClickAction()).performClick()
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    File(out, "${tab.name.lowercase()}.png").outputStream().use { stream ->
                        activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream)
                    }
                }
                val texts = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                File(out, "${tab.name.lowercase()}.txt").writeText(texts.joinToString("\n"))
                println("== ${tab.label}\n${texts.joinToString("\n")}")
            }
        }
        backend.stop()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it?.takeIf(String::isNotEmpty)) } +
            node.children.flatMap(::texts)
}
