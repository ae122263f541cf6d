/*
 * Runs the app once under Robolectric with native graphics so the screen can be drawn into a
 * bitmap. An optional link system property drives pairing through the Settings screen. It then
 * waits for the connection and for the clip list, and returns to the main screen. Finally the
 * decor view is drawn into a PNG, and the text of every semantics node is printed, depth first.
 */
package com.syratec.omniclip

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syratec.omniclip.ui.ConnectionStatus
import com.syratec.omniclip.ui.SyncViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on Robolectric, the Android host here (README: "Start"). It launches
 * MainActivity, pairs through Settings when -Dlink=<pairing link> is given, then saves the screen
 * as target/screen.png and prints the texts on it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // orEmpty turns a missing property into an empty string, so running without the property
        // skips pairing entirely.
        val link = System.getProperty("link").orEmpty()
        if (link.isNotEmpty()) {
            // Taken from the activity's ViewModelProvider, so it is the same instance the screen
            // shows rather than a new one.
            val viewModel = ViewModelProvider(rule.activity)[SyncViewModel::class.java]
            rule.onNodeWithContentDescription("Settings").performClick()
            // hasSetTextAction relies on Settings holding a single editable field; onNode fails if
            // none or several match.
            rule.onNode(hasSetTextAction()).performTextInput(link)
            rule.onNodeWithText("Connect").performClick()
            // Stops waiting on success or on any error message, so a failed pairing still reaches
            // the screenshot instead of running out the full minute.
            rule.waitUntil(60_000) { viewModel.status.value == ConnectionStatus.CONNECTED || viewModel.error.value.isNotEmpty() }
            // A list size equal to the total the view model reports means every reported clip has
            // loaded.
            rule.waitUntil(10_000) { viewModel.clips.value.size == viewModel.totalClips.value }
            rule.onNodeWithContentDescription("Back").performClick()
        }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // Sized from the decor view's measured width and height, which are only set once layout
        // has run, hence the waitForIdle above.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path, resolved against the working directory; the target directory must
        // already exist for the stream to open.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png. On screen:")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
    }

    /**
     * Prints Text entries plainly and EditableText in brackets, so field contents stand out from
     * labels, then recurses into children.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [" + it.text + "]") }
        node.children.forEach { printTexts(it) }
    }
}
