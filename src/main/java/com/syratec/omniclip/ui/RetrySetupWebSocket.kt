/*
 * Waits 450 ms, then calls setupWebSocket again with the same arguments and attempt increased by
 * one.
 */
package com.syratec.omniclip.ui

import kotlinx.coroutines.delay

suspend fun SyncViewModel.retrySetupWebSocket(address: String, token: String, deviceId: String, deviceName: String, certFingerprint: String, attempt: Int) {
    delay(450)
    setupWebSocket(address, token, deviceId, deviceName, certFingerprint, attempt + 1)
}
