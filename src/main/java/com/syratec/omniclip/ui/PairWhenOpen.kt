/*
 * Keeps sending a pair_request message with the token and device details until isApproved returns
 * true, waiting 1.8 s after each try. Approval is checked before every send, so nothing is sent
 * once approved.
 */
package com.syratec.omniclip.ui

import android.util.Log
import kotlinx.coroutines.delay
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Sends a pair_request every 1.8 s until the listener signals approval.
 */
suspend fun pairWhenOpen(
    isApproved: () -> Boolean,
    ws: WebSocket,
    token: String,
    deviceId: String,
    deviceName: String
) {
    while (!isApproved()) {
        try {
            val req = JSONObject().apply {
                put("type", "pair_request")
                put("payload", JSONObject().apply {
                    put("token", token)
                    put("device_id", deviceId)
                    put("device_name", deviceName)
                })
            }
            ws.send(req.toString())
        } catch (e: Exception) {
            Log.e("WebSocket", "Pair request generation error", e)
        }
        delay(1800)
    }
}
