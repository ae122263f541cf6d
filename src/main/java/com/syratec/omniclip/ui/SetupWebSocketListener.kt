/*
 * Handles the events of one pairing-and-sync WebSocket and writes the results into SyncViewModel's
 * state. onOpen starts a pairing coroutine that reads isApproved through a lambda, and a
 * pairing_status reply then approves, keeps waiting or rejects; approval requests clips and starts
 * auto-refresh. Later JSON envelopes, each with a type and a payload, update the clip list, the
 * detail cache and the action or error messages. Every handler except onOpen first checks that its
 * socket is still viewModel.webSocket, so events from a replaced socket change nothing. Failure
 * and close cancel pairing and stop auto-refresh; a broken pipe on attempt 0 retries instead of
 * disconnecting.
 */
package com.syratec.omniclip.ui

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.syratec.omniclip.data.SyncClipDetail
import com.syratec.omniclip.data.SyncClipSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Of these parameters, address and certFingerprint are used only to call retrySetupWebSocket, and
 * attempt also decides whether that retry happens at all.
 */
class SetupWebSocketListener(private val viewModel: SyncViewModel,private val token:String,private val deviceId:String,private val deviceName:String,private val attempt:Int,private val address:String,private val certFingerprint:String) : WebSocketListener() {

    /**
     * Read through a lambda by the pairing coroutine, so each read sees the current value; set
     * true on approval and false on rejection.
     */
    var isApproved = false

    override fun onOpen(webSocket: WebSocket, response: Response) {
        viewModel._error.value = ""
        viewModel._pairingMessage.value = "Requesting approval from your desktop..."
        // The job is kept on the view model so approval, rejection, failure and close can cancel
        // it.
        viewModel.pairingJob = viewModel.viewModelScope.launch(Dispatchers.IO) {
            pairWhenOpen({ isApproved }, webSocket, token, deviceId, deviceName)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Replies still in flight on a socket that connect() or disconnect() replaced are ignored.
        if (viewModel.webSocket !== webSocket) return
        try {
            val envelope = JSONObject(text)
            val type = envelope.optString("type")
            // A missing payload becomes an empty object, so optString returns empty strings; a
            // pairing_status with no payload therefore falls into the rejection branch.
            val payload = envelope.optJSONObject("payload") ?: JSONObject()
            // Envelope types not listed here are ignored.
            when (type) {
                "pairing_status" -> {
                    val status = payload.optString("status")
                    val message = payload.optString("message")
                    if (status == "approved") {
                        isApproved = true
                        viewModel.pairingJob?.cancel()
                        viewModel._status.value = ConnectionStatus.CONNECTED
                        viewModel._pairingMessage.value = ""
                        viewModel._error.value = ""
                        viewModel.requestClips(50, 0, null)
                        viewModel.startClipAutoRefresh()
                    } else if (status == "pending") {
                        viewModel._status.value = ConnectionStatus.AWAITING_APPROVAL
                        viewModel._pairingMessage.value = message
                        viewModel._error.value = ""
                    } else {
                        isApproved = false
                        viewModel.pairingJob?.cancel()
                        viewModel._status.value = ConnectionStatus.DISCONNECTED
                        viewModel._pairingMessage.value = ""
                        viewModel._error.value = message
                        webSocket.close(1000, "Pairing rejected")
                    }
                }

                "new_clip" -> {
                    // A new_clip without a clip object is dropped.
                    val clipJson = payload.optJSONObject("clip") ?: return
                    val clip = SyncClipSummary.fromJson(clipJson)
                    val inlineDetail = viewModel.buildInlineDetail(clip)
                    if (inlineDetail != null) {
                        viewModel.detailCache.put(clip.id, inlineDetail)
                    }
                    // The clip moves to the front, replacing any entry with the same id.
                    val updatedClips = viewModel._clips.value.toMutableList()
                    updatedClips.removeAll { it.id == clip.id }
                    updatedClips.add(0, clip)
                    viewModel._clips.value = updatedClips
                    // The total grows by one but never falls below the list length, e.g. total 3
                    // with 5 listed clips becomes 5.
                    viewModel._totalClips.value = maxOf(viewModel._totalClips.value + 1, updatedClips.size)
                }

                "clips_response" -> {
                    val clipsJson = payload.optJSONArray("clips") ?: JSONArray()
                    val total = payload.optInt("total", 0)
                    val clips = SyncClipSummary.fromJsonArray(clipsJson)

                    // Clips for which buildInlineDetail returns non-null get their detail cached
                    // right away.
                    clips.forEach { clip ->
                        viewModel.buildInlineDetail(clip)?.let {
                            viewModel.detailCache.put(clip.id, it)
                        }
                    }

                    // The reply carries no offset that is read here; the view model's last
                    // requested offset decides between appending and replacing.
                    val offset = viewModel.lastRequestedOffset
                    if (offset > 0) {
                        // Append to existing
                        val updatedClips = viewModel._clips.value.toMutableList()
                        // Avoid duplicates if any
                        val existingIds = updatedClips.map { it.id }.toSet()
                        // Only unseen ids are appended, e.g. listed ids 1,2,3 plus a page of 3,4
                        // gives 1,2,3,4.
                        updatedClips.addAll(clips.filter { it.id !in existingIds })
                        viewModel._clips.value = updatedClips
                    } else {
                        // First page or refresh
                        viewModel._clips.value = clips
                    }

                    // The server's total replaces the counter, defaulting to 0 when absent.
                    viewModel._totalClips.value = total
                    viewModel._isRefreshingClips.value = false
                }

                "detail_response" -> {
                    val clipJson = payload.optJSONObject("clip") ?: return
                    val detail = SyncClipDetail.fromJson(clipJson)
                    // The detail is cached even if the user has since moved on to another clip.
                    viewModel.detailCache.put(detail.id, detail)
                    // A reply for a clip that is no longer active does not replace the shown
                    // detail.
                    if (viewModel.activeDetailId != detail.id) {
                        return
                    }
                    // Removes every pending callback on the timeout handler so the timeout cannot
                    // fire after the detail has arrived.
                    viewModel.detailTimeoutHandler.removeCallbacksAndMessages(null)
                    viewModel._selectedDetail.value = detail
                    viewModel._isDetailLoading.value = false
                }

                "confirm" -> {
                    val success = payload.optBoolean("success")
                    val message = payload.optString("message")

                    val activeId = viewModel.activeDetailId
                    // A failed confirm while a detail is loading ends the loading state only for
                    // these two messages; other failures leave the detail timeout running.
                    if (activeId != null && !success) {
                        if (message == "Clip not found." || message.startsWith("Failed to load clip:")) {
                            viewModel.detailTimeoutHandler.removeCallbacksAndMessages(null)
                            viewModel._isDetailLoading.value = false
                        }
                    }

                    if (success) {
                        viewModel._actionMessage.value = message
                        // The clip list is refreshed only while connected.
                        if (viewModel._status.value == ConnectionStatus.CONNECTED) {
                            viewModel.viewModelScope.launch { viewModel.requestClips() }
                        }
                        // The message is passed along with the clear request.
                        viewModel.viewModelScope.launch { viewModel.clearActionMessageAfterDelay(message) }
                    } else {
                        viewModel._error.value = message
                        viewModel.viewModelScope.launch { viewModel.clearErrorAfterDelay(message) }
                    }
                }
            }

        } catch (e: Exception) {
            Log.e("WebSocket", "Message parsing error: $text", e)
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (viewModel.webSocket !== webSocket) return
        Log.e("WebSocket", "Connection failed", t)
        viewModel.pairingJob?.cancel()
        viewModel.stopClipAutoRefresh()
        viewModel._isDetailLoading.value = false
        // Prefers the message, then the localized message; a blank value counts as missing and
        // yields the generic error text.
        val errorMsg = t.message?.takeIf { it.isNotBlank() }
            ?: t.localizedMessage?.takeIf { it.isNotBlank() }
        // Only attempt 0 retries, and only on a broken pipe; the current attempt value is passed
        // to retrySetupWebSocket.
        if (attempt == 0 && errorMsg?.contains("Broken pipe", ignoreCase = true) == true) {
            viewModel._pairingMessage.value = "Retrying secure connection..."
            viewModel.viewModelScope.launch {
                viewModel.retrySetupWebSocket(address, token, deviceId, deviceName, certFingerprint, attempt)
            }
        } else {
            viewModel._status.value = ConnectionStatus.DISCONNECTED
            viewModel._error.value = if (errorMsg == null) "Connection lost or server unreachable. Local Sync server might be closed." else "Connection failed: $errorMsg"
        }
    }

    /**
     * onClosing and onClosed run the same teardown, so whichever arrives first for the current
     * socket disconnects it.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        if (viewModel.webSocket !== webSocket) return
        viewModel.pairingJob?.cancel()
        viewModel.stopClipAutoRefresh()
        viewModel._status.value = ConnectionStatus.DISCONNECTED
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (viewModel.webSocket !== webSocket) return
        viewModel.pairingJob?.cancel()
        viewModel.stopClipAutoRefresh()
        viewModel._status.value = ConnectionStatus.DISCONNECTED
    }
}
