package com.syratec.omniclip.data

import org.json.JSONObject

data class SyncClipDetail(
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
) {

    /**
     * fullText falls back to textPreview, so the offline copy always has non-null body text. Image
     * fields pass through unchanged.
     */
    fun toOfflineEntity(): OfflineClipEntity = OfflineClipEntity(
        id = id,
        contentType = contentType,
        textPreview = textPreview,
        fullText = fullText ?: textPreview,
        imageDataUrl = imageDataUrl,
        imageWidth = imageWidth,
        imageHeight = imageHeight,
        isFavorite = isFavorite,
        isLocked = isLocked,
        createdAt = createdAt,
        byteSize = byteSize,
    )

    companion object {
        // Missing keys get defaults: id and byteSize 0, contentType "text", and empty preview and
        // createdAt. isNull is true for an absent or null key, so the text, image, width and height
        // stay null rather than "null" or 0.
        fun fromJson(json: JSONObject): SyncClipDetail = SyncClipDetail(
            id = json.optInt("id"),
            contentType = json.optString("contentType", "text"),
            textPreview = json.optString("textPreview", ""),
            fullText = if (json.isNull("fullText")) null else json.optString("fullText"),
            imageDataUrl = if (json.isNull("imageDataUrl")) null else json.optString("imageDataUrl"),
            imageWidth = if (json.isNull("imageWidth")) null else json.optInt("imageWidth"),
            imageHeight = if (json.isNull("imageHeight")) null else json.optInt("imageHeight"),
            isFavorite = json.optBoolean("isFavorite", false),
            isLocked = json.optBoolean("isLocked", false),
            createdAt = json.optString("createdAt", ""),
            byteSize = json.optInt("byteSize", 0),
        )
    }
}
