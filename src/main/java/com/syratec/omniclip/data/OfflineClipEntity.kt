/*
 * Holds one clip: type, text, optional image URL and dimensions, favorite and locked flags,
 * creation time, byte size.
 */
package com.syratec.omniclip.data

data class OfflineClipEntity(
    val id: Int,
    val contentType: String,
    val textPreview: String,
    val fullText: String?,
    val imageDataUrl: String?,
    val imageWidth: Int?,
    val imageHeight: Int?,
    val isFavorite: Boolean,
    val isLocked: Boolean,
    val createdAt: String,
    val byteSize: Int,
)
