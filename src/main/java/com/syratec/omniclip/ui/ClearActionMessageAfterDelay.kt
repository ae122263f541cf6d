package com.syratec.omniclip.ui

import kotlinx.coroutines.delay

/** Clears a transient action message after 3 s if it hasn't been replaced. */
suspend fun SyncViewModel.clearActionMessageAfterDelay(message: String) {
    delay(3_000)
    // Compared by value, so an identical message set during the wait is still cleared.
    if (_actionMessage.value == message) _actionMessage.value = ""
}
