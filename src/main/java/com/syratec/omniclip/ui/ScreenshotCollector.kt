/*
 * Receives screenshot URIs from a flow and sends each one to the desktop as base64 on a background
 * coroutine. URIs that arrive while the status is not CONNECTED are dropped.
 */
package com.syratec.omniclip.ui

import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class ScreenshotCollector(private val model: SyncViewModel) : FlowCollector<Uri> {
    override suspend fun emit(value: Uri) {
        if (model._status.value == ConnectionStatus.CONNECTED) {
            // Launched in viewModelScope so emit returns at once instead of waiting for the
            // upload.
            model.viewModelScope.launch(Dispatchers.IO) {
                try {
                    val base64 = model.uriToBase64(model.context, value)
                    // A URI that yields no data is skipped without logging.
                    if (base64 != null) {
                        model.sendImageToDesktop(base64)
                    }
                } catch (e: Exception) {
                    Log.e("SyncViewModel", "Error sending screenshot to desktop", e)
                }
            }
        }
    }
}
