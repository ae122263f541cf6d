package com.syratec.omniclip.ui

import kotlinx.coroutines.delay

/** Clears an error message after 4 s if it hasn't been replaced. */
suspend fun SyncViewModel.clearErrorAfterDelay(message: String) {
    delay(4_000)
    // Compared by text: a repeated identical error is cleared by the first timer.
    if (_error.value == message) _error.value = ""
}
