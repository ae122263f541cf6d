/*
 * Checks the phone's own clipboard history stored in Room. This covers capture on focus with
 * duplicates skipped and types detected, screenshot capture by ClipboardSyncService, selection and
 * deletion, retention pruning, Clear All, pinning, and the disabled send button. Rows are seeded
 * through the mobile clip DAO, or produced by setting the clipboard and calling
 * onWindowFocusChanged(true). Room writes off the main thread, so tests poll with eventually or
 * waitUntil before asserting.
 */
package com.syratec.omniclip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syratec.omniclip.data.AppDatabase
import com.syratec.omniclip.data.MobileClipEntity
import com.syratec.omniclip.data.PreferencesManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The phone's own history: capture on focus, screenshots, and the phone clipboard screen. */
@RunWith(AndroidJUnit4::class)
class PhoneClipboardTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Created before the rule starts the activity, so the app works on this test's database.
     */
    private val db: AppDatabase = freshDatabase()
    private val clipboard get() = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Takes the flow's first emission as a snapshot; the tests expect pinned rows first, then
     * newest first.
     */
    private fun rows() = runBlocking { db.mobileClipDao().getAllMobileClips().first() }

    /**
     * Focus gain is what triggers the clipboard read; the wait on the count confirms exactly one
     * new row.
     */
    private fun copyOnPhone(clip: ClipData, expectedRows: Int) {
        clipboard.setPrimaryClip(clip)
        rule.activity.onWindowFocusChanged(true)
        eventually { rows().size == expectedRows }
    }

    /**
     * daysOld counts whole days of 86,400,000 ms, so 3 sets createdAt 259,200,000 ms back. A path
     * makes the type image, and byteSize is the text length.
     */
    private fun insert(text: String, pinned: Boolean = false, path: String? = null, daysOld: Int = 0) = runBlocking {
        db.mobileClipDao().insertMobileClip(
            MobileClipEntity(
                contentType = if (path != null) "image" else "text", textPreview = text, fullText = text, imageDataUrl = path, isPinned = pinned,
                createdAt = System.currentTimeMillis() - daysOld * 86_400_000L, byteSize = text.length
            )
        )
    }

    /** Opens the screen and waits for the history, which Room loads off the main thread. */
    private fun openPhoneClipboard(firstRow: String) {
        rule.onNodeWithContentDescription("Phone Clipboard").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText(firstRow).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun capturesNewClipboardContentOnFocus() {
        copyOnPhone(ClipData.newPlainText("t", "hello phone"), 1)
        // The same text again is skipped.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "hello phone"))
        rule.activity.onWindowFocusChanged(true)
        // The repeated text stored nothing, so this URL becomes the second row, detected as type
        // url.
        copyOnPhone(ClipData.newPlainText("t", "https://example.com/page"), 2)
        val bytes = pngBytes(5, 5)
        val uri = FakeMediaProvider.install().add(3, "photo.png", bytes)
        // The URI's bytes are copied into a file whose path is kept in imageDataUrl.
        copyOnPhone(ClipData.newUri(rule.activity.contentResolver, "image", uri), 3)

        // Destructured newest first: image, then link, then text.
        val (image, link, text) = rows()
        assertEquals(listOf("image", "url", "text"), listOf(image.contentType, link.contentType, text.contentType))
        assertEquals("hello phone", text.fullText)
        assertEquals(bytes.toList(), File(image.imageDataUrl!!).readBytes().toList())
    }

    @Test
    fun clipCopiedBackFromTheScreenIsNotSavedAgain() {
        insert("copy me back")
        openPhoneClipboard("copy me back")
        rule.onNodeWithText("copy me back").performClick()
        rule.onNodeWithText("Copy to Clipboard").performClick()
        rule.waitForIdle()
        assertEquals("copy me back", clipboard.primaryClip?.getItemAt(0)?.text)
        // The copy made from the detail sheet must not come back as a new row when focus returns.
        rule.activity.onWindowFocusChanged(true)
        Thread.sleep(500)
        rule.waitForIdle()
        assertEquals(1, rows().size)
    }

    @Test
    fun screenshotFromTheServiceBecomesAnImageClip() {
        val media = FakeMediaProvider.install()
        // Only create is run on the service; the notifyChange calls below are what it reacts to.
        Robolectric.buildService(ClipboardSyncService::class.java).create()
        val bytes = pngBytes(6, 3)
        val uri = media.add(9, "Screenshot_20261217.png", bytes)
        // Other images are not screenshots.
        val photo = media.add(10, "IMG_1.jpg", pngBytes(2, 2))
        rule.activity.contentResolver.notifyChange(photo, null)
        // The photo is signalled first, so if it were not filtered out it would already be stored
        // before the screenshot.
        rule.activity.contentResolver.notifyChange(uri, null)
        eventually { rows().isNotEmpty() }
        // The extra 300 ms lets a late second insert appear before the count is checked.
        Thread.sleep(300)
        assertEquals(1, rows().size)
        assertEquals(bytes.toList(), File(rows().single().imageDataUrl!!).readBytes().toList())
    }

    @Test
    fun longPressSelectAllAndDeleteSelectedRemoveRowsAndFiles() {
        // The image row's file lives in filesDir; deleting the row must remove it too.
        val file = File(rule.activity.filesDir, "mobile_img_2.png").apply { writeBytes(pngBytes(2, 2)) }
        insert("first")
        insert("[Image Clip]", path = file.path)
        openPhoneClipboard("first")
        // A long press enters selection mode with that row selected.
        rule.onNodeWithText("first").performTouchInput { longClick() }
        rule.onNodeWithText("1 Selected").assertExists()
        rule.onNodeWithContentDescription("Select All").performClick()
        rule.onNodeWithText("2 Selected").assertExists()
        rule.onNodeWithContentDescription("Delete Selected").performClick()
        eventually { rows().isEmpty() }
        assertFalse(file.exists())
        rule.onNodeWithText("Clipboard history is empty").assertExists()
    }

    @Test
    fun twoDayRetentionIsStoredAndPrunesOlderUnpinnedClipsAndTheirFiles() {
        val oldFile = File(rule.activity.filesDir, "old.png").apply { writeBytes(byteArrayOf(1)) }
        // Three days old and unpinned, so it is pruned along with its file; the pinned and
        // one-day-old rows stay.
        insert("old image", path = oldFile.path, daysOld = 3)
        insert("old pinned", pinned = true, daysOld = 3)
        insert("yesterday", daysOld = 1)
        rule.onNodeWithContentDescription("Settings").performClick()
        // Picking 2 days both saves the preference as 2_days and prunes at once.
        rule.onNodeWithText("2 days").performScrollTo().performClick()
        eventually { rows().size == 2 }
        assertEquals("2_days", runBlocking { PreferencesManager(rule.activity).retentionPeriodFlow.first() })
        assertEquals(setOf("old pinned", "yesterday"), rows().map { it.fullText }.toSet())
        assertFalse(oldFile.exists())
    }

    @Test
    fun clearAllKeepsPinnedClips() {
        insert("keep me", pinned = true)
        insert("drop me")
        openPhoneClipboard("keep me")
        rule.onNodeWithText("Clear All").performClick()
        // The dialog's confirm button.
        rule.onAllNodesWithText("Clear All")[1].performClick()
        // Only the unpinned row is removed.
        eventually { rows().size == 1 }
        assertEquals("keep me", rows().single().fullText)
    }

    @Test
    fun pinningMovesAClipToTheTop() {
        insert("older")
        // newer is inserted last, so it leads while unpinned; pinning older moves it ahead.
        insert("newer")
        openPhoneClipboard("older")
        rule.onNodeWithText("older").performClick()
        rule.onNodeWithText("Pin Clip").performClick()
        eventually { rows().first().isPinned }
        assertEquals(listOf("older", "newer"), rows().map { it.fullText })
    }

    @Test
    fun sendToDesktopIsDisabledWhenNotConnected() {
        insert("not sent")
        openPhoneClipboard("not sent")
        rule.onNodeWithText("not sent").performClick()
        rule.onNodeWithText("Not connected to PC").assertExists()
        // The enabled state sits on the clickable ancestor of the label, so that node is matched
        // by its descendant in the unmerged tree.
        rule.onNode(hasClickAction().and(androidx.compose.ui.test.hasAnyDescendant(hasText("Send to Desktop"))), useUnmergedTree = true).assertIsNotEnabled()
        // The disabled send leaves the history unchanged.
        assertTrue(rows().size == 1)
    }
}
