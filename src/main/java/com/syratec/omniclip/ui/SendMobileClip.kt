/*
 * Sends a stored mobile clip to the desktop, either as an image read from its file path or as
 * text, then shows a toast on the main thread.
 */
package com.syratec.omniclip.ui

import android.content.Context
import android.util.Base64
import android.widget.Toast
import com.syratec.omniclip.data.MobileClipEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SyncViewModel.sendMobileClip(clip: MobileClipEntity, context: Context) {
    // This is true for every image clip with a path, even when the file is missing, so such clips
    // never fall back to text.
    val handledAsImage = if (clip.contentType == "image" && clip.imageDataUrl != null) {
        val file = File(clip.imageDataUrl)
        if (file.exists()) {
            val bytes = file.readBytes()
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            sendImageToDesktop("data:image/png;base64,$b64")
            withContext(Dispatchers.Main) { showImageSentToast(context) }
            true
        } else {
            withContext(Dispatchers.Main) { Toast.makeText(context, "Image file not found", Toast.LENGTH_SHORT).show() }
            true
        }
    } else false
    
    if (!handledAsImage) {
        // fullText is used when present, and textPreview only when fullText is null.
        val text = clip.fullText ?: clip.textPreview
        sendToDesktop(text)
        withContext(Dispatchers.Main) { Toast.makeText(context, "Text sent to desktop!", Toast.LENGTH_SHORT).show() }
    }
}
