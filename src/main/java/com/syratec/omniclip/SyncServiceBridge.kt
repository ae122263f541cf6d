package com.syratec.omniclip

import android.net.Uri
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Hands screenshots found by ClipboardSyncService to SyncViewModel, which may live in another
 * component. Nothing is replayed: a screenshot found while no view model collects is dropped.
 */
object SyncServiceBridge {
    private val _screenshotFlow = MutableSharedFlow<Uri>(extraBufferCapacity = 16)
    val screenshotFlow: SharedFlow<Uri> = _screenshotFlow.asSharedFlow()

    fun onScreenshot(uri: Uri) {
        _screenshotFlow.tryEmit(uri)
    }
}
