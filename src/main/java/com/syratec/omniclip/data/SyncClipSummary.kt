/*
 * Parses clip summaries from org.json data: fromJsonArray walks a JSONArray and passes each object
 * element to fromJson, which fills every field from its key or falls back to a default or null.
 * Unlike the detail form, a summary carries a thumbnail URL and optional full text but no image
 * size or byte count.
 */
package com.syratec.omniclip.data

import org.json.JSONArray
import org.json.JSONObject

data class SyncClipSummary(
    val id: Int,
    val contentType: String,
    val textPreview: String,
    val isFavorite: Boolean,
    val isLocked: Boolean,
    val createdAt: String,
    val thumbnailDataUrl: String?,
    val fullText: String?,
) {
    companion object {
        /**
         * An absent or null thumbnailDataUrl or fullText stays null. A missing id becomes 0 and
         * contentType defaults to "text".
         */
        fun fromJson(json: JSONObject): SyncClipSummary {
            return SyncClipSummary(
                id = json.optInt("id"),
                contentType = json.optString("contentType", "text"),
                textPreview = json.optString("textPreview", ""),
                isFavorite = json.optBoolean("isFavorite", false),
                isLocked = json.optBoolean("isLocked", false),
                createdAt = json.optString("createdAt", ""),
                thumbnailDataUrl = if (json.isNull("thumbnailDataUrl")) null else json.optString("thumbnailDataUrl"),
                fullText = if (json.isNull("fullText")) null else json.optString("fullText"),
            )
        }

        fun fromJsonArray(array: JSONArray): List<SyncClipSummary> {
            val out = mutableListOf<SyncClipSummary>()
            for (i in 0 until array.length()) {
                // Elements that are not JSON objects, nulls included, are skipped, so the list can
                // be shorter than the array and is empty for an empty array.
                val obj = array.optJSONObject(i) ?: continue
                out.add(fromJson(obj))
            }
            return out
        }
    }
}
