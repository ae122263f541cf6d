/*
 * Deletes mobile clips by id: each image clip's imageDataUrl is treated as a file path and removed
 * from disk, then every row is deleted in one DAO call.
 */
package com.syratec.omniclip.ui

import java.io.File

class DeleteMobileClipsAction(private val model: SyncViewModel, private val ids: List<Int>) {
    suspend fun run() {
        for (id in ids) {
            val clip = model.mobileDao.getMobileClipById(id)
            val url = clip?.imageDataUrl
            if (clip?.contentType == "image" && url != null) {
                try {
                    val file = File(url)
                    if (file.exists()) file.delete()
                } catch (e: Exception) {
                    // A file that can't be removed doesn't stop the database delete
                }
            }
        }
        // Rows are deleted only after the loop has read their file paths.
        model.mobileDao.deleteMobileClipsByIds(ids)
    }
}
