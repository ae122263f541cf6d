/*
 * Drives MainActivity's screens with no desktop connected: the empty disconnected state, the
 * offline filter and its saved copy, the background switch starting and stopping
 * ClipboardSyncService, the sponsor link, and camera permission gating for the QR scanner. A fresh
 * database is made as the test instance is built, before the rule launches the activity. Service
 * and activity starts are read from the Robolectric shadow application.
 */
package com.syratec.omniclip

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syratec.omniclip.data.AppDatabase
import com.syratec.omniclip.data.MobileClipEntity
import com.syratec.omniclip.data.OfflineClipEntity
import com.syratec.omniclip.data.PreferencesManager
import com.syratec.omniclip.ui.SyncViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The main and settings screens through MainActivity, with no desktop connected. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A field initializer runs before the rule launches MainActivity, so the activity opens this
     * database.
     */
    private val db: AppDatabase = freshDatabase()
    /**
     * A getter, read afresh each time, since the activity only exists once the rule has launched
     * it.
     */
    private val app get() = shadowOf(rule.activity.application)

    private fun openSettings() = rule.onNodeWithContentDescription("Settings").performClick()

    @Test
    fun opensDisconnectedWithEmptyState() {
        rule.onNodeWithText("Disconnected").assertIsDisplayed()
        rule.onNodeWithText("Not connected. Pair with your desktop in Settings.").assertIsDisplayed()
    }

    @Test
    fun offlineFilterOpensASavedCopyAndItsCopyIsNotSavedAgain() {
        // Row id 12; the positional arguments follow OfflineClipEntity's constructor order.
        runBlocking { db.offlineClipDao().insertClip(OfflineClipEntity(12, "text", "saved copy", "saved copy, in full", null, null, null, false, false, "2026-12-01 10:00:00", 19)) }
        rule.onNodeWithText("Offline").performClick()
        // Room hands the saved copy to the list on its own thread.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("saved copy").fetchSemanticsNodes().isNotEmpty() }
        // Its id is among the offline ids, so the row carries the pin.
        rule.onNodeWithContentDescription("Saved offline", useUnmergedTree = true).assertExists()
        // The detail shows fullText rather than the preview, and offers Remove offline because the
        // clip is already saved.
        rule.onNodeWithText("saved copy").performClick()
        rule.onNodeWithText("saved copy, in full").assertIsDisplayed()
        rule.onNodeWithText("Remove offline").assertIsDisplayed()

        rule.onNodeWithText("Copy").performClick()
        rule.waitForIdle()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("saved copy, in full", clipboard.primaryClip?.getItemAt(0)?.text)
        // Regaining focus reads the clipboard: the app's own copy is not saved as a phone clip.
        rule.activity.onWindowFocusChanged(true)
        // The sleep and idle give the clipboard check time to finish before the table is read.
        Thread.sleep(500)
        rule.waitForIdle()
        // No phone clip row means the app recognised the text as its own copy.
        assertNull(runBlocking { db.mobileClipDao().getLatestMobileClip() })
    }

    @Test
    fun backgroundSwitchStartsAndStopsTheService() {
        rule.waitForIdle()
        // Background sync is on until turned off, so the start starts the service.
        assertEquals(ClipboardSyncService::class.java.name, app.nextStartedService?.component?.className)
        openSettings()
        val switch = rule.onNodeWithText("Save new screenshots in the background").performScrollTo()
        switch.performClick()
        rule.waitForIdle()
        // Turning the switch off stops the service; turning it back on starts it again.
        assertEquals(ClipboardSyncService::class.java.name, app.nextStoppedService?.component?.className)
        switch.performClick()
        rule.waitForIdle()
        assertEquals(ClipboardSyncService::class.java.name, app.nextStartedService?.component?.className)
    }

    @Test
    fun sponsorButtonOpensTheBrowser() {
        openSettings()
        rule.onNodeWithText("GitHub Sponsor").performScrollTo().performClick()
        // nextStartedActivity returns the intent the click launched.
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://github.com/sponsors"), intent.data)
    }

    @Test
    fun scanQrOpensTheScannerOnlyWithTheCameraPermission() {
        openSettings()
        // Refused: the scanner stays closed.
        rule.onNodeWithText("Scan QR").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // A grant result of -1 is a denial, delivered straight to the activity's callback.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Cancel scanning")).fetchSemanticsNodes().isEmpty())

        // Granted: the scanner opens; Cancel scanning closes it.
        app.grantPermissions(Manifest.permission.CAMERA)
        // With the permission already granted, the click opens the scanner with no request in
        // between.
        rule.onNodeWithText("Scan QR").performClick()
        rule.onNodeWithText("Cancel scanning").performScrollTo().assertIsDisplayed().performClick()
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Cancel scanning")).fetchSemanticsNodes().isEmpty())
        // Runs main looper work left pending by closing the scanner before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
