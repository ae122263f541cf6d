/*
 * Tests the clip DAOs and the sync JSON parsers. The DAO tests insert rows built by the text and
 * image helpers into the database that freshDatabase sets up again, then read them back through
 * one query each and compare only the fields that query decides. The JSON tests parse literal
 * strings and need no database. They check which values fall back to defaults and which stay null.
 */
package com.syratec.omniclip.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syratec.omniclip.freshDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    /**
     * JUnit builds a new test-class instance for each test method, so this initializer resets the
     * database before every test and no rows carry over between tests.
     */
    private val db = freshDatabase()
    private val mobile = db.mobileClipDao()

    /**
     * The preview is the first five characters and byteSize the character count, so "hello world"
     * gets preview "hello" and byteSize 11. createdAt defaults to the clock, and tests override it
     * to place rows in time.
     */
    private fun text(text: String, type: String = "text", pinned: Boolean = false, createdAt: Long = System.currentTimeMillis()) =
        MobileClipEntity(contentType = type, textPreview = text.take(5), fullText = text, imageDataUrl = null, isPinned = pinned, createdAt = createdAt, byteSize = text.length)

    /**
     * Image rows have no fullText and keep a path in imageDataUrl. byteSize is passed separately,
     * so size lookups do not depend on the path.
     */
    private fun image(path: String, size: Int) =
        MobileClipEntity(contentType = "image", textPreview = "[Image Clip]", fullText = null, imageDataUrl = path, byteSize = size)

    @Test
    fun mobileClipsComePinnedFirstThenNewest() = runBlocking {
        mobile.insertMobileClip(text("first"))
        mobile.insertMobileClip(text("pinned", pinned = true))
        mobile.insertMobileClip(text("newest"))
        // The pinned row was inserted second but is expected first, ahead of the unpinned rows,
        // which come newest first.
        assertEquals(listOf("pinned", "newest", "first"), mobile.getAllMobileClips().first().map { it.fullText })
    }

    @Test
    fun findTextClipMatchesTextAndUrlRowsByFullText() = runBlocking {
        mobile.insertMobileClip(text("https://example.com/a/long/path", type = "url"))
        mobile.insertMobileClip(text("hello world"))
        // The path contains "hello world", but this row has no fullText, so it must not answer the
        // text lookup below.
        mobile.insertMobileClip(image("/tmp/hello world", 3))
        assertEquals("url", mobile.findTextClip("https://example.com/a/long/path")?.contentType)
        assertEquals("text", mobile.findTextClip("hello world")?.contentType)
        // The preview alone ("hello") does not match.
        assertNull(mobile.findTextClip("hello"))
    }

    @Test
    fun findRecentImagesBySizeReturnsImagesOfThatSizeNewestFirst() = runBlocking {
        mobile.insertMobileClip(image("/a.png", 10))
        mobile.insertMobileClip(image("/b.png", 20))
        // This text row also has byteSize 10, yet it is expected to be left out, so only image
        // rows match by size.
        mobile.insertMobileClip(text("0123456789"))
        mobile.insertMobileClip(image("/c.png", 10))
        // /b.png is excluded for its size of 20. /c.png was inserted after /a.png, so it comes
        // first.
        assertEquals(listOf("/c.png", "/a.png"), mobile.findRecentImagesBySize(10).map { it.imageDataUrl })
    }

    @Test
    fun expiredClipsLeavePinnedAndRecentRows() = runBlocking {
        val now = System.currentTimeMillis()
        mobile.insertMobileClip(text("old", createdAt = now - 10_000))
        mobile.insertMobileClip(text("old pinned", pinned = true, createdAt = now - 10_000))
        mobile.insertMobileClip(text("recent", createdAt = now))
        // The cutoff is now minus 5 s. "old" lies 10 s back and is unpinned, so it is expired.
        // "old pinned" is kept for its pin, and "recent" lies after the cutoff.
        assertEquals(listOf("old"), mobile.getExpiredMobileClips(now - 5_000).map { it.fullText })
    }

    @Test
    fun offlineInsertReplacesById() = runBlocking {
        val offline = db.offlineClipDao()
        // Both inserts use id 7, so the second must replace the first rather than add a row.
        val clip = OfflineClipEntity(7, "text", "v1", "v1", null, null, null, false, false, "2026-01-01", 2)
        offline.insertClip(clip)
        offline.insertClip(clip.copy(textPreview = "v2", fullText = "v2"))
        assertEquals(listOf("v2"), offline.getAllClips().first().map { it.fullText })
    }

    @Test
    fun summaryJsonDefaultsNullsAndSkippedEntries() {
        // Of five entries, the string "x" and the number 5 are not objects and are skipped. That
        // leaves three, and both {} and the all-null object parse to defaults.
        val clips = SyncClipSummary.fromJsonArray(JSONArray("""[{"id": 3, "textPreview": "hi", "fullText": "hi there", "isLocked": true}, "x", 5, {}, {"fullText": null, "thumbnailDataUrl": null}]"""))
        assertEquals(3, clips.size)
        // isLocked is true here, yet the full text is still kept. Missing keys give contentType
        // "text", isFavorite false and an empty createdAt.
        assertEquals(SyncClipSummary(3, "text", "hi", false, true, "", null, "hi there"), clips[0])
        assertEquals(SyncClipSummary(0, "text", "", false, false, "", null, null), clips[1])
        assertEquals(clips[1], clips[2])
    }

    @Test
    fun detailJsonKeepsMissingSizesNull() {
        // An explicit null for imageHeight is expected to stay null, not become 0, while the
        // missing byteSize becomes 0.
        val detail = SyncClipDetail.fromJson(JSONObject("""{"id": 4, "contentType": "image", "imageDataUrl": "data:image/png;base64,AA==", "imageWidth": 640, "imageHeight": null}"""))
        assertEquals(640, detail.imageWidth)
        assertNull(detail.imageHeight)
        assertNull(detail.fullText)
        assertEquals(0, detail.byteSize)
        assertFalse(detail.isFavorite)
        // The offline copy always has body text.
        assertEquals("", detail.toOfflineEntity().fullText)
        // An explicit null is no text either, so the offline copy falls back to the preview.
        val nulls = SyncClipDetail.fromJson(JSONObject("""{"textPreview": "short", "fullText": null, "imageDataUrl": null}"""))
        assertEquals("short", nulls.toOfflineEntity().fullText)
        // An explicit JSON null is expected to give null here, not the text "null".
        assertNull(nulls.imageDataUrl)
    }
}
