/*
 * Connects the phone to a desktop OmniClip server and keeps the phone's own clipboard history,
 * exposing both to the UI through StateFlows. connect parses a pairing link, setupWebSocket opens
 * a certificate-pinned wss socket, and server replies enter handleServerMessage, which fills the
 * clip list, the detail cache and the status, error and message flows. Clipboard changes pass
 * through checkForNewClipboardContent or handleImageUri, which share clipMutex and the stored
 * last-processed values, save new clips through mobileDao and forward them while connected.
 * disconnect resets all connection state, and onCleared calls it.
 */
package com.syratec.omniclip.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syratec.omniclip.ClipboardSyncService
import com.syratec.omniclip.SyncServiceBridge
import com.syratec.omniclip.data.AppDatabase
import com.syratec.omniclip.data.MobileClipEntity
import com.syratec.omniclip.data.OfflineClipEntity
import com.syratec.omniclip.data.PreferencesManager
import com.syratec.omniclip.data.SyncClipDetail
import com.syratec.omniclip.data.SyncClipSummary
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the fields named with a leading underscore are written here; the UI reads the read-only
 * StateFlow beside each one.
 */
class SyncViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context is held rather than an Activity, so this long-lived object keeps no
     * screen alive.
     */
    internal val context = application.applicationContext
    private val db = AppDatabase.getDatabase(context)
    /**
     * Reaches the offline clips that pinClipOffline stores and unpinClipOffline removes.
     */
    internal val dao = db.offlineClipDao()
    /**
     * Reaches the phone's own clipboard history, written by the save helpers and trimmed by
     * pruneMobileClips.
     */
    internal val mobileDao = db.mobileClipDao()
    private val prefs = PreferencesManager(context)

    /**
     * Goes from DISCONNECTED to CONNECTING in connect, to CONNECTED only on a "paired" reply, and
     * back to DISCONNECTED on any failure or disconnect.
     */
    internal val _status = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val status: StateFlow<ConnectionStatus> = _status.asStateFlow()

    /**
     * Holds the desktop clip summaries: replaced when the last request was for offset 0, appended
     * otherwise.
     */
    internal val _clips = MutableStateFlow<List<SyncClipSummary>>(emptyList())
    val clips: StateFlow<List<SyncClipSummary>> = _clips.asStateFlow()

    /**
     * Holds the server's reported total, which can exceed the number of loaded summaries while
     * more pages remain.
     */
    internal val _totalClips = MutableStateFlow(0)
    val totalClips: StateFlow<Int> = _totalClips.asStateFlow()
    internal val _isRefreshingClips = MutableStateFlow(false)
    val isRefreshingClips: StateFlow<Boolean> = _isRefreshingClips.asStateFlow()

    /**
     * Holds the clip shown in the detail view, from the cache, a server reply or an offline
     * entity.
     */
    internal val _selectedDetail = MutableStateFlow<SyncClipDetail?>(null)
    val selectedDetail: StateFlow<SyncClipDetail?> = _selectedDetail.asStateFlow()
    internal val _isDetailLoading = MutableStateFlow(false)
    val isDetailLoading: StateFlow<Boolean> = _isDetailLoading.asStateFlow()

    /**
     * An empty string means no error; clearNotifications resets this and the action message.
     */
    internal val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    internal val _actionMessage = MutableStateFlow("")
    val actionMessage: StateFlow<String> = _actionMessage.asStateFlow()
    private val _serverAddress = MutableStateFlow("")
    val serverAddress: StateFlow<String> = _serverAddress.asStateFlow()

    private val _pairingLink = MutableStateFlow("")
    val pairingLink: StateFlow<String> = _pairingLink.asStateFlow()
    internal val _pairingMessage = MutableStateFlow("")
    val pairingMessage: StateFlow<String> = _pairingMessage.asStateFlow()
    /**
     * Holds the filter string as given; nothing in this class reads it back.
     */
    private val _activeFilter = MutableStateFlow("all")
    val activeFilter: StateFlow<String> = _activeFilter.asStateFlow()

    internal val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the database query running for 5 s after the last collector
     * leaves, so a quick screen rotation does not restart it.
     */
    val offlineClips: StateFlow<List<OfflineClipEntity>> = dao.getAllClips()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val mobileClips: StateFlow<List<MobileClipEntity>> = mobileDao.getAllMobileClips()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts as "keep_all" until the stored value arrives, which matches the default in
     * pruneMobileClips.
     */
    val retentionPeriod = prefs.retentionPeriodFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "keep_all")

    val backgroundSyncEnabled = prefs.backgroundSyncEnabledFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /**
     * The current socket; sendMsg and requestDetail send only while it is non-null.
     */
    internal var webSocket: WebSocket? = null
    private var client: OkHttpClient? = null
    /**
     * Caches details by clip id with no size limit; it fills from inline text in clip lists and
     * from clip_detail replies, and is emptied in disconnect.
     */
    internal val detailCache = LinkedHashMap<Int, SyncClipDetail>()
    /**
     * The id whose detail the UI is waiting for; replies and timeouts for any other id leave the
     * selected detail untouched.
     */
    internal var activeDetailId: Int? = null
    /**
     * The offset of the most recent clip request, which decides whether the next clips reply
     * replaces or extends the list.
     */
    internal var lastRequestedOffset = 0
    /**
     * Runs the detail timeout on the main thread; every removeCallbacksAndMessages(null) call
     * clears all pending timeouts at once.
     */
    internal val detailTimeoutHandler = android.os.Handler(android.os.Looper.getMainLooper())
    internal var pairingJob: kotlinx.coroutines.Job? = null
    private var clipRefreshJob: kotlinx.coroutines.Job? = null

    /**
     * One-shot flag set just before this class writes the clipboard itself, so the change it
     * causes is skipped once; volatile because it is set on the caller's thread and read on an IO
     * thread.
     */
    @Volatile
    var ignoreNextClipChange = false

    /**
     * Keeps the last-processed clipboard values in SharedPreferences, so repeat detection lasts
     * across process restarts.
     */
    private val clipboardPrefs = context.getSharedPreferences("omniclip_clipboard_state", Context.MODE_PRIVATE)
    /**
     * Serialises clipboard processing so two close changes cannot both pass the duplicate checks
     * and save the same clip twice.
     */
    private val clipMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Each read and write goes straight to SharedPreferences; apply() writes asynchronously, while
     * the in-memory value changes at once.
     */
    private var lastProcessedText: String?
        get() = clipboardPrefs.getString("last_processed_text", null)
        set(value) = clipboardPrefs.edit().putString("last_processed_text", value).apply()

    private var lastProcessedUri: String?
        get() = clipboardPrefs.getString("last_processed_uri", null)
        set(value) = clipboardPrefs.edit().putString("last_processed_uri", value).apply()

    fun setFilter(filter: String) {
        _activeFilter.value = filter
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun clearNotifications() {
        _error.value = ""
        _actionMessage.value = ""
    }

    /**
     * Restores the last saved pairing link: it fills the address and link flows at once and then
     * runs a full connect, which checks the link again.
     */
    init {
        viewModelScope.launch {
            val saved = prefs.omniClipAddressFlow.firstOrNull()
            if (!saved.isNullOrEmpty()) {
                val host = parseHost(saved)
                _serverAddress.value = host
                _pairingLink.value = saved
                connect(saved)
            }
        }

        // Collect screenshot events from SyncServiceBridge
        viewModelScope.launch {
            // Each screenshot URI runs through handleImageUri, which uses the same mutex and
            // duplicate checks as clipboard images.
            SyncServiceBridge.screenshotFlow.collect { uri ->
                handleImageUri(uri)
            }
        }
    }

    private fun parseHost(input: String): String {
        return try {
            val url = if (input.startsWith("omniclip://")) {
                "http://" + input.substring("omniclip://".length)
            } else if (!input.startsWith("http://") && !input.startsWith("https://")) {
                "http://$input"
            } else {
                input
            }
            val uri = URI(url)
            uri.host ?: input
        } catch (_: Exception) {
            input
        }
    }

    /**
     * Checks the pairing link in order (not empty, parses, has an authority, token and cert) and
     * stops at the first failure with status DISCONNECTED and a specific error; only a link that
     * passes every check is saved and dialled.
     */
    fun connect(connectionInput: String) {
        // Drops any earlier socket and its state first, so two connections never run at once.
        disconnect()
        val normalizedInput = connectionInput.trim()
        if (normalizedInput.isEmpty()) {
            _status.value = ConnectionStatus.DISCONNECTED
            _error.value = "Enter a valid OmniClip pairing link or scan the QR code."
            return
        }

        val rawAddress = if (normalizedInput.startsWith("omniclip://")) {
            "http://" + normalizedInput.substring("omniclip://".length)
        } else if (!normalizedInput.startsWith("http://") && !normalizedInput.startsWith("https://")) {
            "http://$normalizedInput"
        } else {
            normalizedInput
        }

        val address: String
        val token: String?
        val certFingerprint: String?
        try {
            val uri = URI(rawAddress)
            // The authority keeps the port, e.g. "pc:8443", which setupWebSocket needs; parseHost
            // drops it.
            address = uri.authority ?: ""
            // The raw query keeps percent-escapes, so parseQueryParams decodes each key and value
            // once.
            val query = uri.rawQuery ?: ""
            val params = parseQueryParams(query)
            token = params["token"]
            certFingerprint = params["cert"]
        } catch (_: Exception) {
            _status.value = ConnectionStatus.DISCONNECTED
            _error.value = "Invalid pairing address. Please scan QR or check format."
            return
        }

        if (address.isEmpty()) {
            _status.value = ConnectionStatus.DISCONNECTED
            _error.value = "Valid OmniClip address host:port required."
            return
        }
        if (token.isNullOrEmpty()) {
            _status.value = ConnectionStatus.DISCONNECTED
            _error.value = "Pairing link is missing token parameter. Scan QR from PC."
            return
        }
        if (certFingerprint.isNullOrEmpty()) {
            _status.value = ConnectionStatus.DISCONNECTED
            _error.value = "Secure pairing link is missing certificate pin. Scan the latest QR code from PC."
            return
        }

        _serverAddress.value = address
        _pairingLink.value = normalizedInput
        _status.value = ConnectionStatus.CONNECTING
        _error.value = ""
        _pairingMessage.value = "Connecting..."

        viewModelScope.launch {
            prefs.saveAddress(normalizedInput)
            // The device name ends in the last four characters of the device id in upper case,
            // e.g. id "...9f3a" gives "Android phone 9F3A".
            val deviceId = prefs.getOrCreateDeviceId()
            val suffix = deviceId.takeLast(4).uppercase(Locale.ROOT)
            val deviceName = "Android phone $suffix"

            setupWebSocket(address, token, deviceId, deviceName, certFingerprint)
        }
    }

    /**
     * Splits on "&" and decodes each side of the first "=": "token=a%20b&cert=AB&flag=" gives
     * token "a b", cert "AB", flag "". Pairs with no "=" or an empty key ("x", "=y") are dropped,
     * and for a repeated key the last value wins.
     */
    private fun parseQueryParams(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        return query.split("&").mapNotNull { pair ->
            val idx = pair.indexOf("=")
            if (idx > 0) {
                val key = URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8.name())
                val value = URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8.name())
                key to value
            } else {
                null
            }
        }.toMap()
    }

    /**
     * Builds a fresh client whose TLS accepts only the certificate pinned by the link, then opens
     * a wss socket to the given authority; any failure while building sets DISCONNECTED with an
     * error and opens nothing.
     */
    internal fun setupWebSocket(
        address: String,
        token: String,
        deviceId: String,
        deviceName: String,
        certFingerprint: String,
        attempt: Int = 0
    ) {
        // The connection always uses TLS, whatever scheme the pairing link had.
        val wsUrl = "wss://$address"

        val request: Request
        try {
            request = Request.Builder().url(wsUrl).build()
        } catch (e: Exception) {
            _status.value = ConnectionStatus.DISCONNECTED
            _error.value = "Invalid websocket URL: ${e.message}"
            return
        }

        // A read timeout of 0 turns OkHttp's read timeout off, so a quiet but open socket is not
        // closed.
        val builder = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS) // Persistent socket

        try {
            // Accepts only the server certificate whose SHA-256 fingerprint matches the pairing link
            val pinnedTrustManager = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    throw CertificateException("Client certificates are not supported")
                }

                // Hashes the DER encoding of the first certificate in the chain only and compares
                // lowercase hex: a pin "AB:CD:..." becomes "abcd..." and must equal the 64 hex
                // digits of the SHA-256 digest exactly, or the handshake fails.
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    val leaf = chain?.firstOrNull() ?: throw CertificateException("Empty certificate chain")
                    val digest = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                    val actual = digest.joinToString("") { "%02x".format(it) }
                    val expected = certFingerprint.replace(":", "").lowercase(Locale.ROOT)
                    if (actual != expected) throw CertificateException("Certificate pin mismatch")
                }

                // An empty issuer list, since trust rests on the pin alone.
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }

            val sslContext = SSLContext.getInstance("TLS")
            // This single trust manager replaces the system trust store for this client.
            sslContext.init(null, arrayOf<TrustManager>(pinnedTrustManager), SecureRandom())
            val sslSocketFactory = sslContext.socketFactory
            builder.sslSocketFactory(sslSocketFactory, pinnedTrustManager)
            // Host names are not checked, so whether a connection is accepted depends only on the
            // fingerprint match above.
            builder.hostnameVerifier { _, _ -> true }
        } catch (e: Exception) {
            _status.value = ConnectionStatus.DISCONNECTED
            _error.value = "TLS setup failed: ${e.message}"
            return
        }

        client = builder.build()

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val msg = JSONObject()
                msg.put("type", "pair")
                val payload = JSONObject()
                payload.put("token", token)
                payload.put("device_id", deviceId)
                payload.put("device_name", deviceName)
                msg.put("payload", payload)
                webSocket.send(msg.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (this@SyncViewModel.webSocket !== webSocket) return
                viewModelScope.launch {
                    handleServerMessage(text)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (this@SyncViewModel.webSocket !== webSocket) return
                viewModelScope.launch {
                    stopClipAutoRefresh()
                    _status.value = ConnectionStatus.DISCONNECTED
                    _pairingMessage.value = ""
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (this@SyncViewModel.webSocket !== webSocket) return
                viewModelScope.launch {
                    stopClipAutoRefresh()
                    _status.value = ConnectionStatus.DISCONNECTED
                    _pairingMessage.value = ""
                    _error.value = "Connection failed: ${t.message}"
                }
            }
        }

        // Passes the pairing values and the attempt count to SetupWebSocketListener; the
        // assignment keeps the new socket as the current one.
        webSocket = client!!.newWebSocket(request, SetupWebSocketListener(this, token, deviceId, deviceName, attempt, address, certFingerprint))
    }

    /**
     * Handles one server frame; text that is not JSON is dropped silently, and a missing payload
     * becomes an empty object, so the opt* readers return their defaults.
     */
    private fun handleServerMessage(text: String) {
        val json = try {
            JSONObject(text)
        } catch (_: Exception) {
            return
        }
        val payload = json.optJSONObject("payload") ?: JSONObject()
        when (json.optString("type")) {
            "paired" -> {
                // Pairing succeeded: loads the first page at once and starts the 8-second refresh
                // loop.
                _status.value = ConnectionStatus.CONNECTED
                _pairingMessage.value = ""
                _error.value = ""
                requestClips()
                startClipAutoRefresh()
            }
            "pair_error" -> {
                _status.value = ConnectionStatus.DISCONNECTED
                _pairingMessage.value = ""
                _error.value = payload.optString("message")
            }
            "clips" -> {
                // A missing "clips" array counts as empty, so an offset-0 reply with no array
                // clears the list.
                val items = payload.optJSONArray("clips") ?: JSONArray()
                val parsed = (0 until items.length()).map { index ->
                    val item = items.getJSONObject(index)
                    SyncClipSummary(
                        id = item.optInt("id"),
                        contentType = item.optString("content_type"),
                        textPreview = item.optString("text_preview"),
                        fullText = if (item.isNull("full_text")) null else item.optString("full_text"),
                        isFavorite = item.optBoolean("is_favorite"),
                        isLocked = item.optBoolean("is_locked"),
                        createdAt = item.optString("created_at"),
                        thumbnailDataUrl = null
                    )
                }
                // Unlocked text clips that carry full text go into the detail cache, so opening
                // them needs no round trip.
                parsed.forEach { clip ->
                    buildInlineDetail(clip)?.let { detailCache[clip.id] = it }
                }
                // Uses the offset of the latest request, not an offset in the reply: a page asked
                // for at offset 50 is appended, while any offset-0 refresh replaces the list.
                _clips.value = if (lastRequestedOffset == 0) parsed else _clips.value + parsed
                // If the server sends no total, the size of this page is used, e.g. 12 parsed
                // clips give a total of 12.
                _totalClips.value = payload.optInt("total", parsed.size)
                _isRefreshingClips.value = false
            }
            "clip_detail" -> {
                val detail = SyncClipDetail(
                    payload.optInt("id"),
                    payload.optString("content_type"),
                    payload.optString("text_preview"),
                    if (payload.isNull("full_text")) null else payload.optString("full_text"),
                    if (payload.isNull("image_data_url")) null else payload.optString("image_data_url"),
                    if (payload.isNull("image_width")) null else payload.optInt("image_width"),
                    if (payload.isNull("image_height")) null else payload.optInt("image_height"),
                    payload.optBoolean("is_favorite"),
                    payload.optBoolean("is_locked"),
                    payload.optString("created_at"),
                    payload.optInt("byte_size")
                )
                // Every reply is cached, even one the UI no longer waits for, so reopening that
                // clip later is instant.
                detailCache[detail.id] = detail
                // Only the awaited id clears the timeout and loading flag, so a late reply for a
                // clip the user left does not replace the current view.
                if (activeDetailId == detail.id) {
                    detailTimeoutHandler.removeCallbacksAndMessages(null)
                    _selectedDetail.value = detail
                    _isDetailLoading.value = false
                }
            }
            "action_result" -> {
                _actionMessage.value = payload.optString("message")
            }
            "error" -> {
                // A server error ends both the detail and refresh spinners, since the reply does
                // not say which request it belongs to.
                _isDetailLoading.value = false
                _isRefreshingClips.value = false
                _error.value = payload.optString("message")
            }
        }
    }

    /**
     * Builds a detail from a list summary when it holds everything the detail view needs; locked
     * clips, images and clips without full text return null and must be fetched with
     * requestDetail.
     */
    internal fun buildInlineDetail(clip: SyncClipSummary): SyncClipDetail? {
        if (clip.isLocked) return null

        val fullText = clip.fullText
        if (clip.contentType == "image" || fullText == null) return null

        return SyncClipDetail(
            clip.id,
            clip.contentType,
            clip.textPreview,
            fullText,
            null,
            null,
            null,
            clip.isFavorite,
            clip.isLocked,
            clip.createdAt,
            fullText.length
        )
    }

    /**
     * Stops every pending job, timeout and socket, empties the cache and resets the connection
     * flows; it also removes the saved pairing link, so init will not reconnect on the next start.
     */
    fun disconnect() {
        pairingJob?.cancel()
        stopClipAutoRefresh()
        detailTimeoutHandler.removeCallbacksAndMessages(null)
        try {
            // Sends close code 1000 (normal closure); an exception from an already broken socket
            // is ignored, because the state below is reset anyway.
            webSocket?.close(1000, "User disconnected")
        } catch (_: Exception) {
        }
        // With the socket null, later sends through sendMsg are dropped, and requestDetail reports
        // a lost connection.
        webSocket = null
        client = null
        detailCache.clear()
        activeDetailId = null

        _status.value = ConnectionStatus.DISCONNECTED
        _clips.value = emptyList()
        _totalClips.value = 0
        _selectedDetail.value = null
        _isDetailLoading.value = false
        _pairingMessage.value = ""

        viewModelScope.launch {
            prefs.clearAddress()
        }
    }

    /**
     * Records the offset before sending, so the matching clips reply is merged correctly; a null
     * search is sent as JSON null rather than left out.
     */
    fun requestClips(limit: Int = 50, offset: Int = 0, search: String? = null) {
        lastRequestedOffset = offset
        val msg = JSONObject()
        msg.put("type", "request_clips")
        val payload = JSONObject()
        payload.put("limit", limit)
        payload.put("offset", offset)
        payload.put("search", search ?: JSONObject.NULL)
        msg.put("payload", payload)
        sendMsg(msg)
    }

    /**
     * Does nothing unless paired. The spinner is cleared by the clips reply or, at the latest, 5 s
     * after this call; every call starts its own 5-second timer.
     */
    fun refreshClips(search: String? = null, showSpinner: Boolean = true) {
        if (_status.value != ConnectionStatus.CONNECTED) return
        if (showSpinner) _isRefreshingClips.value = true
        // Always request the first page.
        requestClips(50, 0, search)
        viewModelScope.launch {
            delay(5000)
            _isRefreshingClips.value = false
        }
    }

    /**
     * Cancels any earlier loop so only one runs. After each 8-second pause it requests the first
     * page with the current search and no spinner, and it stops once the status is no longer
     * CONNECTED.
     */
    internal fun startClipAutoRefresh() {
        clipRefreshJob?.cancel()
        clipRefreshJob = viewModelScope.launch {
            // The status check happens only at launch and after each refresh, so a disconnect
            // during the pause still allows one refresh call, which itself does nothing unless
            // connected.
            if (_status.value != ConnectionStatus.CONNECTED) return@launch
            while (true) {
                delay(8000)
                val search = _searchQuery.value.takeIf { it.isNotEmpty() }
                refreshClips(search, showSpinner = false)
                if (_status.value != ConnectionStatus.CONNECTED) break
            }
        }
    }

    /**
     * Also clears the spinner, since a refresh reply may never come once the connection drops.
     */
    internal fun stopClipAutoRefresh() {
        clipRefreshJob?.cancel()
        clipRefreshJob = null
        _isRefreshingClips.value = false
    }

    /**
     * A cached detail is shown at once with no request or timeout. Otherwise it sets the awaited
     * id, arms a 12-second timeout and sends request_detail over the socket; with
     * preserveSelectedDetail true, the old detail stays visible while the new one loads.
     */
    fun requestDetail(id: Int, preserveSelectedDetail: Boolean = false) {
        detailCache[id]?.let {
            activeDetailId = id
            // Clears any timeout from an earlier uncached request, so it cannot post an error over
            // this cached view.
            detailTimeoutHandler.removeCallbacksAndMessages(null)
            _error.value = ""
            _isDetailLoading.value = true
            _selectedDetail.value = it
            _isDetailLoading.value = false
            return
        }
        activeDetailId = id
        detailTimeoutHandler.removeCallbacksAndMessages(null)
        _error.value = ""
        _isDetailLoading.value = true
        if (!preserveSelectedDetail) {
            _selectedDetail.value = null
        }

        val socket = webSocket
        // Fails fast if the socket is gone or pairing has not finished, rather than waiting 12 s
        // for a reply that cannot come.
        if (socket == null || _status.value != ConnectionStatus.CONNECTED) {
            _isDetailLoading.value = false
            _error.value = "Connection lost. Reconnect to your desktop and try again."
            return
        }
        detailTimeoutHandler.postDelayed({
            // Fires only if the same clip is still awaited and still loading, so a reply that
            // arrived, or a switch to another clip, makes it do nothing.
            if (activeDetailId == id && _isDetailLoading.value) {
                _isDetailLoading.value = false
                _error.value = "Loading this clip is taking longer than expected. Please try again."
            }
        }, 12000)
        val msg = JSONObject()
        msg.put("type", "request_detail")
        val payload = JSONObject()
        payload.put("id", id)
        msg.put("payload", payload)
        // Sends directly instead of through sendMsg, so an exception thrown here is not caught.
        socket.send(msg.toString())
    }

    /**
     * Clearing the awaited id means a late reply for that clip is cached but not shown.
     */
    fun cancelDetailRequest() {
        activeDetailId = null
        detailTimeoutHandler.removeCallbacksAndMessages(null)
        _isDetailLoading.value = false
        _selectedDetail.value = null
    }

    /**
     * Empty text is not sent; when no socket exists, sendMsg drops the message.
     */
    fun sendToDesktop(text: String) {
        if (text.isEmpty()) return
        val msg = JSONObject()
        msg.put("type", "send_to_desktop")
        val payload = JSONObject()
        payload.put("text", text)
        msg.put("payload", payload)
        sendMsg(msg)
    }

    /**
     * The single send path for fire-and-forget messages: with no socket the message is dropped,
     * and a send exception is only logged.
     */
    private fun sendMsg(msg: JSONObject) {
        val socket = webSocket ?: return
        try {
            socket.send(msg.toString())
        } catch (e: Exception) {
            Log.e("WebSocket", "Send error", e)
        }
    }

    /**
     * Saves a clip for offline use on the IO dispatcher; inline image data is written to a file
     * first, so the row holds a file path instead of the whole data URL, and a toast on the main
     * thread reports the result.
     */
    fun pinClipOffline(detail: SyncClipDetail, context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Images received as data URLs are stored as local files
                var imagePath = detail.imageDataUrl
                if (detail.contentType == "image" && imagePath != null && imagePath.startsWith("data:")) {
                    // Decodes everything after the first comma, e.g.
                    // "data:image/png;base64,iVBOR..." decodes "iVBOR...".
                    val bytes = Base64.decode(imagePath.substringAfter(","), Base64.DEFAULT)
                    // The timestamped name lets pins of different images coexist; the file is
                    // named .png whatever the real image format.
                    val filename = "offline_img_${System.currentTimeMillis()}.png"
                    context.openFileOutput(filename, Context.MODE_PRIVATE).use { it.write(bytes) }
                    imagePath = context.getFileStreamPath(filename).absolutePath
                }
                dao.insertClip(
                    OfflineClipEntity(
                        id = detail.id,
                        contentType = detail.contentType,
                        textPreview = detail.textPreview,
                        fullText = detail.fullText,
                        imageDataUrl = imagePath,
                        imageWidth = detail.imageWidth,
                        imageHeight = detail.imageHeight,
                        isFavorite = detail.isFavorite,
                        isLocked = detail.isLocked,
                        createdAt = detail.createdAt,
                        byteSize = detail.byteSize
                    )
                )
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Saved for offline access", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Failed to save offline: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun unpinClipOffline(id: Int, context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // If it's an image, delete the local file
                val entity = dao.getClipById(id)
                if (entity != null && entity.contentType == "image") {
                    entity.imageDataUrl?.let { path ->
                        if (path.contains("offline_img_")) {
                            try {
                                val file = File(path)
                                if (file.exists()) file.delete()
                            } catch (_: Exception) {
                            }
                        }
                    }
                }
                dao.deleteClipById(id)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Removed from offline clips", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Failed to remove offline clip: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Sends the first clipboard item: an image URI is read and encoded on the IO dispatcher, while
     * anything else sends its text; empty text or an empty clipboard shows "Clipboard empty".
     */
    fun readClipboardToSend(context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = clipboard.primaryClip
        if (clip != null && clip.itemCount > 0) {
            val item = clip.getItemAt(0)
            val text = item.text?.toString() ?: ""
            val uri = item.uri
            if (uri != null) {
                val mime = context.contentResolver.getType(uri)
                // A URI of any other MIME type falls through to the text path below.
                if (mime != null && mime.startsWith("image/")) {
                    viewModelScope.launch(Dispatchers.IO) {
                        val dataUrl = uriToBase64(context, uri)
                        if (dataUrl != null) {
                            sendImageToDesktop(dataUrl)
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "Image sent to desktop PC", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "Failed to read clipboard image", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // Returns at once; the IO coroutine shows its own toast when the encoding
                    // finishes.
                    return
                }
            }
            if (text.isNotEmpty()) {
                sendToDesktop(text)
                Toast.makeText(context, "Clip sent to desktop PC", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Clipboard empty", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Clipboard empty", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a stored offline clip without a server request; it leaves the awaited id and timeout
     * untouched.
     */
    fun selectOfflineItem(entity: OfflineClipEntity) {
        val detail = SyncClipDetail(
            entity.id,
            entity.contentType,
            entity.textPreview,
            entity.fullText,
            entity.imageDataUrl,
            entity.imageWidth,
            entity.imageHeight,
            entity.isFavorite,
            entity.isLocked,
            entity.createdAt,
            entity.byteSize
        )
        _selectedDetail.value = detail
        _isDetailLoading.value = false
    }

    /**
     * Saves the new period and then prunes at once, so shortening retention removes old clips
     * without waiting for the next clipboard save.
     */
    fun updateRetentionPeriod(period: String) {
        viewModelScope.launch {
            prefs.saveRetentionPeriod(period)
            pruneMobileClips()
        }
    }

    /**
     * Saves the setting and then starts or stops the sync service to match; API 26 and later need
     * startForegroundService for a background start. A start failure is only logged, and the saved
     * setting stays as chosen.
     */
    fun toggleBackgroundSync(enabled: Boolean, context: Context) {
        viewModelScope.launch {
            prefs.saveBackgroundSyncEnabled(enabled)
            val serviceIntent = Intent(context, ClipboardSyncService::class.java)
            if (enabled) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                } catch (e: Exception) {
                    Log.e("SyncViewModel", "Failed to start background sync service", e)
                }
            } else {
                context.stopService(serviceIntent)
            }
        }
    }

    /**
     * The argument must already be a full data URL; callers here add the "data:image/png;base64,"
     * prefix.
     */
    fun sendImageToDesktop(base64: String) {
        if (base64.isEmpty()) return
        val msg = JSONObject()
        msg.put("type", "send_image_to_desktop")
        val payload = JSONObject()
        payload.put("image_data_url", base64)
        msg.put("payload", payload)
        sendMsg(msg)
    }

    /**
     * Image clips are read from their file and sent as a PNG data URL, other clips as text, using
     * the full text or else the preview; the check requires a completed pairing, not just an open
     * socket.
     */
    fun sendMobileClipToDesktop(clip: MobileClipEntity, context: Context) {
        if (status.value != ConnectionStatus.CONNECTED) {
            Toast.makeText(context, "Not connected to PC", Toast.LENGTH_SHORT).show()
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            if (clip.contentType == "image" && clip.imageDataUrl != null) {
                val file = File(clip.imageDataUrl)
                if (file.exists()) {
                    // NO_WRAP leaves out line breaks, so the data URL is one unbroken string.
                    val b64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                    sendImageToDesktop("data:image/png;base64,$b64")
                }
            } else {
                sendToDesktop(clip.fullText ?: clip.textPreview)
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Clip sent to desktop PC", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun pinMobileClip(id: Int, isPinned: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            mobileDao.updatePinStatus(id, isPinned)
        }
    }

    /**
     * Deletes the image file before the row, because the row holds the only record of its path.
     */
    fun deleteMobileClip(id: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val clip = mobileDao.getMobileClipById(id)
            if (clip != null && clip.contentType == "image" && clip.imageDataUrl != null) {
                try {
                    val file = File(clip.imageDataUrl)
                    if (file.exists()) file.delete()
                } catch (_: Exception) {}
            }
            mobileDao.deleteMobileClipById(id)
        }
    }

    /**
     * Works through the ids one by one in a single coroutine; an id with no row is skipped.
     */
    fun deleteMobileClips(ids: List<Int>) {
        viewModelScope.launch(Dispatchers.IO) {
            for (id in ids) {
                val clip = mobileDao.getMobileClipById(id)
                if (clip != null && clip.contentType == "image" && clip.imageDataUrl != null) {
                    try {
                        val file = File(clip.imageDataUrl)
                        if (file.exists()) file.delete()
                    } catch (_: Exception) {}
                }
                mobileDao.deleteMobileClipById(id)
            }
        }
    }

    /**
     * Uses the current value of mobileClips, which can be empty or old if nothing is collecting
     * the flow, and deletes the file of every clip with a path set, whatever its content type.
     */
    fun clearAllMobileHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            mobileClips.value.forEach { clip ->
                if (clip.imageDataUrl != null) {
                    try {
                        val file = File(clip.imageDataUrl)
                        if (file.exists()) file.delete()
                    } catch (_: Exception) {}
                }
            }
            mobileDao.clearAll()
        }
    }

    /**
     * Deletes files only for unpinned clips, so pinned image clips keep both their files and their
     * rows.
     */
    fun clearAllUnpinnedMobileHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            mobileClips.value.filter { !it.isPinned && it.imageDataUrl != null }.forEach { clip ->
                try {
                    val file = File(clip.imageDataUrl!!)
                    if (file.exists()) file.delete()
                } catch (_: Exception) {}
            }
            mobileDao.clearAllUnpinned()
        }
    }

    /**
     * Deletes clips older than the chosen period, together with their image files. "keep_all" and
     * any unknown period value delete nothing.
     */
    suspend fun pruneMobileClips() {
        val currentRetention = prefs.retentionPeriodFlow.firstOrNull() ?: "keep_all"
        if (currentRetention == "keep_all") return

        val durationMillis = when (currentRetention) {
            "2_days" -> 2L * 24 * 60 * 60 * 1000
            "1_week" -> 7L * 24 * 60 * 60 * 1000
            else -> return
        }

        // E.g. now = 1,000,000,000,000 with "2_days" gives a threshold of 999,827,200,000 ms,
        // which is passed to getExpiredMobileClips.
        val threshold = System.currentTimeMillis() - durationMillis
        val clipsToDelete = mobileDao.getExpiredMobileClips(threshold)
        for (clip in clipsToDelete) {
            if (clip.contentType == "image" && clip.imageDataUrl != null) {
                try {
                    val file = File(clip.imageDataUrl)
                    if (file.exists()) file.delete()
                } catch (_: Exception) {}
            }
            mobileDao.deleteMobileClipById(clip.id)
        }
    }

    /**
     * Reads the clipboard on the calling thread, then does the slow checks and saving on IO under
     * clipMutex. The order is: skip once if this class made the change, then handle an image URI,
     * then plain text, each skipped if it equals the last processed value.
     */
    fun checkForNewClipboardContent(context: Context) {
        // Reading the clipboard can throw (for example without focus on newer Android); that is
        // treated the same as an empty clipboard.
        val clip = try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            clipboard.primaryClip
        } catch (_: Exception) {
            null
        }

        if (clip == null || clip.itemCount == 0) return

        val item = clip.getItemAt(0)
        val text = item.text?.toString()
        val uri = item.uri

        viewModelScope.launch(Dispatchers.IO) {
            clipMutex.withLock {
                try {
                    // Consumes the flag even when the content turns out to be new, so exactly one
                    // change is skipped.
                    if (ignoreNextClipChange) {
                        ignoreNextClipChange = false
                        return@withLock
                    }

                    // Determine if the content is an image by checking MIME type of the clip description or URI
                    val isImage = uri != null && (
                        try { (0 until clip.description.mimeTypeCount).any { clip.description.getMimeType(it).startsWith("image/") } } catch (_: Exception) { false } ||
                        try { context.contentResolver.getType(uri)?.startsWith("image/") == true } catch (_: Exception) { false } ||
                        isUriImage(context, uri)
                    )

                    // If there is a content URI that is an image, save it as an image
                    if (uri != null && isImage) {
                        // Images are deduplicated by URI string here; saveImageClipIfNew then
                        // compares the bytes, so a new URI for the same image is still caught.
                        val uriStr = uri.toString()
                        if (lastProcessedUri == uriStr) {
                            return@withLock // Already processed this content URI
                        }
                        lastProcessedUri = uriStr
                        // Clearing the other marker means text copied again after this image
                        // counts as new.
                        lastProcessedText = null
                        saveImageClipIfNew(uri, context)
                        return@withLock
                    }

                    // Otherwise treat it as text
                    if (text == null || text.isEmpty()) return@withLock
                    // A repeat of the same text is skipped before any database work.
                    if (lastProcessedText == text) {
                        return@withLock // Already processed this identical plain text string
                    }
                    lastProcessedText = text
                    lastProcessedUri = null
                    saveTextClipIfNew(text)
                } catch (e: Exception) {
                    Log.e("SyncViewModel", "Error processing clipboard", e)
                }
            }
        }
    }

    /**
     * Judges by path extension first (png, jpg, jpeg, webp, bmp, in any case), then by decoding
     * only the image bounds: a width and height above zero mean an image. An unreadable stream or
     * a null stream returns false.
     */
    private fun isUriImage(context: Context, uri: Uri): Boolean {
        val path = uri.path?.lowercase(Locale.ROOT) ?: ""
        if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") ||
            path.endsWith(".webp") || path.endsWith(".bmp")) return true
        return try {
            context.contentResolver.openInputStream(uri)?.use { ins ->
                val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                android.graphics.BitmapFactory.decodeStream(ins, null, opts)
                opts.outWidth > 0 && opts.outHeight > 0
            } ?: false
        } catch (_: Exception) { false }
    }

    /**
     * Text identical to the latest clip, or to any stored text clip, is not saved again. A new
     * clip becomes "url" only when the whole text matches the WEB_URL pattern, and is then sent to
     * the desktop if connected and followed by pruning.
     */
    private suspend fun saveTextClipIfNew(text: String) {
        val latest = mobileDao.getLatestMobileClip()
        if (latest?.fullText == text) return
        val existing = mobileDao.findTextClip(text)
        if (existing != null) return

        val isLink = android.util.Patterns.WEB_URL.matcher(text).matches()
        // E.g. 150 characters give a 103-character preview (100 plus "..."); 100 characters or
        // fewer are kept whole.
        val preview = if (text.length > 100) text.take(100) + "..." else text
        val contentType = if (isLink) "url" else "text"

        val clip = MobileClipEntity(
            contentType = contentType,
            textPreview = preview,
            fullText = text,
            imageDataUrl = null,
            byteSize = text.toByteArray(Charsets.UTF_8).size
        )
        mobileDao.insertMobileClip(clip)

        if (status.value == ConnectionStatus.CONNECTED) {
            sendToDesktop(text)
        }
        pruneMobileClips()
    }

    /**
     * Reads the whole image into memory, then returns if the bytes match the latest image clip's
     * file or any file listed by findRecentImagesBySize for the same length. Otherwise it writes a
     * new file, stores its path, sends it to the desktop if connected and prunes.
     */
    private suspend fun saveImageClipIfNew(uri: Uri, context: Context) {
        // An unreadable or null stream ends the call without saving anything.
        val tempBytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Exception) { null } ?: return

        val latest = mobileDao.getLatestMobileClip()
        if (latest != null && latest.contentType == "image" && latest.imageDataUrl != null) {
            try {
                val latestFile = File(latest.imageDataUrl)
                if (latestFile.exists() && latestFile.readBytes().contentEquals(tempBytes)) return
            } catch (_: Exception) {}
        }

        // Only images of exactly the same byte length are candidates, so just those files are read
        // and compared.
        val sameImages = mobileDao.findRecentImagesBySize(tempBytes.size)
        for (existing in sameImages) {
            existing.imageDataUrl?.let { path ->
                try {
                    val f = File(path)
                    if (f.exists() && f.readBytes().contentEquals(tempBytes)) return
                } catch (_: Exception) {}
            }
        }

        val filename = "mobile_img_${System.currentTimeMillis()}.png"
        // openFileOutput writes to the app's private files directory; the stored absolute path is
        // what later delete and send calls open.
        context.openFileOutput(filename, Context.MODE_PRIVATE).use { it.write(tempBytes) }
        val path = context.getFileStreamPath(filename).absolutePath

        val clip = MobileClipEntity(
            contentType = "image",
            textPreview = "[Image Clip]",
            fullText = null,
            imageDataUrl = path,
            byteSize = tempBytes.size
        )
        mobileDao.insertMobileClip(clip)

        if (status.value == ConnectionStatus.CONNECTED) {
            val b64 = Base64.encodeToString(tempBytes, Base64.NO_WRAP)
            sendImageToDesktop("data:image/png;base64,$b64")
        }
        pruneMobileClips()
    }

    /**
     * Saves an image URI from outside the clipboard, such as a screenshot, under the same mutex as
     * clipboard processing, so the two paths cannot save one image twice at the same moment.
     */
    fun handleImageUri(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            clipMutex.withLock {
                try {
                    saveImageClipIfNew(uri, context)
                } catch (e: Exception) {
                    Log.e("SyncViewModel", "Error saving image URI", e)
                }
            }
        }
    }

    /**
     * Images are decoded from their stored file, written as a new PNG in the shared Pictures
     * collection and put on the clipboard by content URI; text goes on as plain text, using the
     * full text or else the preview. Every failure along the image path shows the same failure
     * toast.
     */
    fun copyMobileClipToClipboard(clip: MobileClipEntity, context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        if (clip.contentType == "image" && clip.imageDataUrl != null) {
            val file = File(clip.imageDataUrl)
            if (file.exists()) {
                val bytes = file.readBytes()
                val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bmp != null) {
                    val filename = "omniclip_copy_${System.currentTimeMillis()}.png"
                    val values = android.content.ContentValues().apply {
                        put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, filename)
                        put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png")
                        put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES)
                    }
                    val uri = context.contentResolver.insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values
                    )
                    if (uri != null) {
                        context.contentResolver.openOutputStream(uri)?.use { out ->
                            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
                            val clipData = android.content.ClipData.newUri(context.contentResolver, "OmniClip Image", uri)
                            // Marks the change as coming from this class before writing the
                            // clipboard, and also records the URI, so the following check neither
                            // saves the clip again nor sends it back to the desktop.
                            ignoreNextClipChange = true
                            lastProcessedUri = uri.toString()
                            lastProcessedText = null
                            clipboard.setPrimaryClip(clipData)
                            Toast.makeText(context, "Copied image to clipboard!", Toast.LENGTH_SHORT).show()
                        } ?: Toast.makeText(context, "Failed to copy image to clipboard", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "Failed to copy image to clipboard", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "Failed to copy image to clipboard", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, "Failed to copy image to clipboard", Toast.LENGTH_SHORT).show()
            }
        } else {
            val text = clip.fullText ?: clip.textPreview
            val clipData = android.content.ClipData.newPlainText("OmniClip", text)
            // Setting lastProcessedText as well means the copy is still skipped if the one-shot
            // flag was already used by another change.
            ignoreNextClipChange = true
            lastProcessedText = text
            lastProcessedUri = null
            clipboard.setPrimaryClip(clipData)
            Toast.makeText(context, "Copied text to clipboard!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the whole stream into memory and labels it image/png whatever its real type; a null
     * stream gives null, and an exception is logged and also gives null.
     */
    internal fun uriToBase64(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val bytes = inputStream.readBytes()
                val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
                "data:image/png;base64,$encoded"
            }
        } catch (e: Exception) {
            Log.e("SyncViewModel", "Failed to convert URI to Base64", e)
            null
        }
    }

    /**
     * Runs disconnect when the ViewModel is destroyed, so the socket, the refresh loop and the
     * pending detail timeouts do not outlive it.
     */
    override fun onCleared() {
        super.onCleared()
        disconnect()
    }
}
