/*
 * Exercises SyncViewModel against a desktop companion reached through a pairing link that carries
 * a token and a certificate pin. The tests cover link validation, pin mismatch, approval and
 * rejection, paging and search, clip details, sending the phone clipboard, and reconnecting from a
 * saved link. A fresh database is made before MainActivity starts, and the companion starts in
 * setUp. The view model is then taken from the activity, so it is the one the UI uses. Socket work
 * lands on other threads, so checks wait with waitFor or idle the main looper, whose clock moves
 * only when idleFor is called.
 */
package com.syratec.omniclip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syratec.omniclip.data.PreferencesManager
import com.syratec.omniclip.stubs.DesktopCompanion
import com.syratec.omniclip.ui.ConnectionStatus
import com.syratec.omniclip.ui.SyncViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Pairing and sync through SyncViewModel, as MainActivity gets it, with the replacement desktop. */
@RunWith(AndroidJUnit4::class)
class DesktopSyncTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Its received list is read under the companion's own monitor, so reads go through received().
     */
    private val desktop = DesktopCompanion()
    private lateinit var vm: SyncViewModel

    // Before the rule starts MainActivity, so its view model opens this test's database and settings.
    init {
        freshDatabase()
    }

    @Before
    fun setUp() {
        desktop.start()
        // ViewModelProvider over the activity returns the instance MainActivity already holds,
        // which needs the rule to have launched it first.
        vm = ViewModelProvider(rule.activity)[SyncViewModel::class.java]
    }

    @After
    fun tearDown() {
        vm.disconnect()
        desktop.close()
    }

    /**
     * Every wait in this class allows 20 s; waitUntil polls the condition and throws on timeout.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000, condition)

    /**
     * Matches the JSON type field; optString yields an empty string when type is absent, so such
     * messages are never counted.
     */
    private fun received(type: String) = synchronized(desktop) { desktop.received.count { it.optString("type") == type } }

    /** Lets the socket's callbacks post their work, then moves the main looper's clock on. */
    private fun idleAfterCallbacks(time: Duration) {
        // The sleep gives the socket thread time to post. idle runs what it posted, and idleFor
        // then advances the fake clock so delayed runnables due within time also run.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(time)
    }

    /**
     * Full pairing: connect stays in AWAITING_APPROVAL until the companion approves, then reaches
     * CONNECTED.
     */
    private fun pair() {
        vm.connect(desktop.pairingLink)
        waitFor { vm.status.value == ConnectionStatus.AWAITING_APPROVAL }
        desktop.approve()
        waitFor { vm.status.value == ConnectionStatus.CONNECTED }
    }

    @Test
    fun linkErrorsOpenNoSocket() {
        // Each link must leave status DISCONNECTED. The errors are collected and compared in
        // order, so the first link maps to the first message and so on.
        val errors = listOf("", "omniclip://127.0.0.1:1?cert=ab", "omniclip://127.0.0.1:1?token=ab", "omniclip://?token=ab&cert=cd").map {
            vm.connect(it)
            assertEquals(ConnectionStatus.DISCONNECTED, vm.status.value)
            vm.error.value
        }
        assertEquals(
            listOf(
                "Enter a valid OmniClip pairing link or scan the QR code.",
                "Pairing link is missing token parameter. Scan QR from PC.",
                "Secure pairing link is missing certificate pin. Scan the latest QR code from PC.",
                "Valid OmniClip address host:port required."
            ),
            errors
        )
    }

    @Test
    fun wrongCertificatePinFails() {
        // Swaps the real pin for a different 64-hex-digit value, so the server's certificate no
        // longer matches the link.
        vm.connect(desktop.pairingLink.replace(desktop.certFingerprint, "00".repeat(32)))
        waitFor { vm.error.value.isNotEmpty() }
        assertTrue(vm.error.value, vm.error.value.startsWith("Connection failed:"))
        assertEquals(ConnectionStatus.DISCONNECTED, vm.status.value)
        // No pair_request received shows the connection failed before any message was sent.
        assertEquals(0, received("pair_request"))
    }

    @Test
    fun pendingThenApprovedLoadsFirstPage() {
        desktop.addClip("text", "on the desktop")
        vm.connect(desktop.pairingLink)
        // The socket's thread sets the status before the message, and the list before the total.
        waitFor { vm.status.value == ConnectionStatus.AWAITING_APPROVAL && vm.pairingMessage.value.isNotEmpty() }
        assertEquals("Approve this phone on your desktop.", vm.pairingMessage.value)
        desktop.approve()
        // Waiting on both the list and the total avoids reading the total before the socket thread
        // has set it.
        waitFor { vm.clips.value.isNotEmpty() && vm.totalClips.value > 0 }
        assertEquals(ConnectionStatus.CONNECTED, vm.status.value)
        assertEquals(listOf("on the desktop"), vm.clips.value.map { it.textPreview })
        assertEquals(1, vm.totalClips.value)
    }

    @Test
    fun rejectedPairingShowsMessageAndDisconnects() {
        vm.connect(desktop.pairingLink)
        waitFor { vm.status.value == ConnectionStatus.AWAITING_APPROVAL }
        desktop.reject()
        waitFor { vm.error.value.isNotEmpty() }
        assertEquals("Pairing was declined on the desktop.", vm.error.value)
        // The status is waited on separately, since it may change after the error is set.
        waitFor { vm.status.value == ConnectionStatus.DISCONNECTED }
    }

    @Test
    fun newClipLandsOnTopOnce() {
        desktop.addClip("text", "older")
        pair()
        waitFor { vm.clips.value.size == 1 }
        // Adding a clip while connected reaches the phone without a request; it goes to the head
        // of the list and raises the total.
        val clip = desktop.addClip("text", "fresh")
        waitFor { vm.clips.value.size == 2 && vm.totalClips.value > 1 }
        assertEquals(listOf("fresh", "older"), vm.clips.value.map { it.textPreview })
        assertEquals(2, vm.totalClips.value)
        // The next auto-refresh, 8 s on, brings the same clip again, and it stays once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        // The first request_clips came with pairing, so a second one is the refresh.
        waitFor { received("request_clips") >= 2 }
        // Its reply changes nothing that can be waited for; a second copy would show by then.
        Thread.sleep(500)
        rule.waitForIdle()
        // Clips are matched by id, so a duplicate would show here even with identical text.
        assertEquals(1, vm.clips.value.count { it.id == clip.id })
    }

    @Test
    fun searchAndLoadMore() {
        // Sixty clips with needle at indexes 0, 20 and 40; newest first means clip 59 heads the
        // list.
        repeat(60) { desktop.addClip("text", if (it % 20 == 0) "needle $it" else "clip $it") }
        pair()
        // The first page holds 50 clips, while the total still reports all 60.
        waitFor { vm.clips.value.size == 50 && vm.totalClips.value > 0 }
        assertEquals(60, vm.totalClips.value)
        // Offset 50 fetches the remaining 10 and appends them, so the oldest clip, needle 0, ends
        // the list.
        vm.requestClips(offset = 50)
        waitFor { vm.clips.value.size == 60 }
        assertEquals("clip 59", vm.clips.value.first().textPreview)
        assertEquals("needle 0", vm.clips.value.last().textPreview)

        // After both calls, the filtered reply replaces the list rather than appending to it, as
        // the size of 3 shows.
        vm.setSearchQuery("needle")
        vm.refreshClips("needle")
        waitFor { vm.clips.value.size == 3 && vm.totalClips.value == 3 && !vm.isRefreshingClips.value }
        assertEquals(listOf("needle 40", "needle 20", "needle 0"), vm.clips.value.map { it.textPreview })
        assertEquals(3, vm.totalClips.value)
        assertFalse(vm.isRefreshingClips.value)
    }

    @Test
    fun detailsFromCacheByRequestAndNotFound() {
        val text = desktop.addClip("text", "cached text")
        // An image clip holding a 3x2 PNG as a base64 data URL, with null in place of preview
        // text.
        val image = desktop.addClip("image", null, "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(pngBytes(3, 2)))
        pair()
        waitFor { vm.clips.value.size == 2 }

        // Text details come from the loaded list: selectedDetail is set at once and no
        // request_detail is sent.
        vm.requestDetail(text.id)
        assertEquals("cached text", vm.selectedDetail.value?.fullText)
        assertEquals(0, received("request_detail"))

        // The image detail goes to the companion, so the test waits for loading to finish.
        vm.requestDetail(image.id)
        waitFor { vm.selectedDetail.value != null && !vm.isDetailLoading.value }
        assertEquals(image.imageDataUrl, vm.selectedDetail.value?.imageDataUrl)
        assertEquals(3, vm.selectedDetail.value?.imageWidth)
        assertFalse(vm.isDetailLoading.value)

        // Id 999 was never added; the not-found reply sets the error and leaves no selection.
        vm.requestDetail(999)
        waitFor { !vm.isDetailLoading.value && vm.error.value.isNotEmpty() }
        assertEquals("Clip not found.", vm.error.value)
        assertNull(vm.selectedDetail.value)
    }

    @Test
    fun unansweredDetailTimesOut() {
        // A desktop that pairs but never answers a detail request.
        val held = HeldCertificate.Builder().build()
        // A server with a freshly generated certificate and one websocket upgrade. It approves any
        // pair_request and answers closes, but ignores every other message.
        val silent = MockWebServer()
        silent.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        silent.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text.contains("pair_request")) webSocket.send("""{"type":"pairing_status","payload":{"status":"approved"}}""")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        }))
        silent.start()
        try {
            // The pin is the hex SHA-256 of the certificate's encoded bytes, built by hand in the
            // same form the companion's link carries.
            vm.connect("omniclip://127.0.0.1:${silent.port}?token=t&cert=${held.certificate.encoded.toByteString().sha256().hex()}")
            waitFor { vm.status.value == ConnectionStatus.CONNECTED }
            vm.requestDetail(5)
            // Advancing 12 s of looper time lets the detail timeout fire without waiting in real
            // time.
            idleAfterCallbacks(Duration.ofSeconds(12))
            assertFalse(vm.isDetailLoading.value)
            assertEquals("Loading this clip is taking longer than expected. Please try again.", vm.error.value)
        } finally {
            vm.disconnect()
            silent.shutdown()
        }
    }

    @Test
    fun sentTextAndImageReachTheDesktopAndTheConfirmationClears() {
        pair()
        val context = rule.activity
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "from the phone"))
        // Reads the primary clip and sends it; the confirmation then clears after a delay that 3 s
        // of looper time passes.
        vm.readClipboardToSend(context)
        waitFor { vm.actionMessage.value.isNotEmpty() }
        assertEquals("Clip copied to the desktop.", vm.actionMessage.value)
        idleAfterCallbacks(Duration.ofSeconds(3))
        assertEquals("", vm.actionMessage.value)

        val bytes = pngBytes(4, 4)
        // The image arrives as a content URI, so its bytes are read through the content resolver.
        val uri = FakeMediaProvider.install().add(1, "photo.png", bytes)
        clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, "image", uri))
        vm.readClipboardToSend(context)
        // The companion's list puts the image at index 0 and the text at 1; the image's data URL
        // decodes to the original PNG bytes.
        waitFor { desktop.clips().size == 2 }
        assertEquals("from the phone", desktop.clips()[1].text)
        assertEquals(bytes.toList(), java.util.Base64.getDecoder().decode(desktop.clips()[0].imageDataUrl!!.substringAfter(",")).toList())
        // Sent clips also show up in the phone's own list.
        waitFor { vm.clips.value.size == 2 }
    }

    @Test
    fun disconnectForgetsTheLinkAndASavedLinkReconnectsOnStart() {
        val prefs = PreferencesManager(rule.activity.application)
        pair()
        vm.disconnect()
        assertEquals(ConnectionStatus.DISCONNECTED, vm.status.value)
        rule.waitForIdle()
        // Disconnecting clears the stored address, so the flow's first value is null.
        assertNull(runBlocking { prefs.omniClipAddressFlow.first() })

        prefs.saveAddress(desktop.pairingLink)
        // A new start makes a new view model, as MainActivity's viewModels() does, and it
        // reconnects with the saved link.
        val restarted = SyncViewModel(rule.activity.application)
        // The saved link is already loaded into pairingLink when construction returns.
        assertEquals(desktop.pairingLink, restarted.pairingLink.value)
        // Either state is accepted before approving, as the test does not fix whether the earlier
        // approval still holds.
        waitFor { restarted.status.value == ConnectionStatus.AWAITING_APPROVAL || restarted.status.value == ConnectionStatus.CONNECTED }
        desktop.approve()
        waitFor { restarted.status.value == ConnectionStatus.CONNECTED }
        // This instance is not the activity's, so tearDown's disconnect would not reach it.
        restarted.disconnect()
    }
}
