/*
 * Saves a synced clip to the local database so it can be opened offline. An image held as a data
 * URL is first decoded into an app-private file, and the row stores that file's absolute path
 * instead. Other clips keep their original value. Success or any exception is shown in a toast
 * posted on the main thread.
 */
package com.syratec.omniclip.ui

import android.content.Context
import android.util.Base64
import android.widget.Toast
import com.syratec.omniclip.data.SyncClipDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PinClipOfflineAction(private val detail: SyncClipDetail, private val context: Context, private val model: SyncViewModel) {
    suspend fun run() {
        try {
            var localPath = detail.imageDataUrl

            // If it's an image, decode it and save it to the local internal files directory
            if (detail.contentType == "image" && localPath != null && localPath.startsWith("data:image")) {
                // Everything after "base64," is the payload, so "data:image/png;base64,XYZ" yields
                // "XYZ".
                val base64Data = localPath.substringAfter("base64,")
                val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)

                // The name depends only on the clip id, so pinning the same clip again overwrites
                // its file.
                val fileName = "offline_img_${detail.id}.png"
                context.openFileOutput(fileName, Context.MODE_PRIVATE).use {
                    it.write(decodedBytes)
                }

                // Set the file path so it loads perfectly offline
                localPath = context.getFileStreamPath(fileName).absolutePath
            }

            val entity = detail.toOfflineEntity().copy(
                imageDataUrl = localPath // Update to point to saved file
            )

            model.dao.insertClip(entity)

            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Saved Offline: Pinned to Device Hub", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Error saving offline: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
