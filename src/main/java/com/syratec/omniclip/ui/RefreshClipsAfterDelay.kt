package com.syratec.omniclip.ui

import kotlinx.coroutines.delay

/** Refreshes the clips for the current search query after a short delay. */
suspend fun SyncViewModel.refreshClipsAfterDelay() {
    delay(250)
    // The query is read after the delay; empty becomes null.
    refreshClips(_searchQuery.value.ifEmpty { null }, false)
}
