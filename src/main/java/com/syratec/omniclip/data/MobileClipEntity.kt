package com.syratec.omniclip.data

/**
 * Defaults: id 0, not pinned, and createdAt taken from the clock when the object is built.
 */
data class MobileClipEntity(
    val id: Int = 0,
    val contentType: String,
    val textPreview: String,
    val fullText: String?,
    val imageDataUrl: String?,
    val isPinned: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val byteSize: Int
) {
    // Every row is captured on the phone; the app skips its own clipboard writes.
    val sentFromMobile: Boolean get() = true
}
