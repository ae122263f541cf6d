/*
 * Runs as a data-sync foreground service that watches the shared image collection and forwards
 * screenshots to SyncServiceBridge. onCreate posts the ongoing notification and then registers a
 * ContentObserver on the external images Uri, with descendants included; onDestroy unregisters it.
 * Each change report reaches onChange on the main thread and goes through isNewScreenshot, which
 * queries the reported row. An accepted Uri is remembered in lastScreenshotUri and emitted. That
 * one remembered Uri is the only state shared between the observer and the check.
 */
package com.syratec.omniclip

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import java.util.Locale

/**
 * Foreground service for background sync. It watches the device's images and hands each new
 * screenshot's Uri to SyncServiceBridge, where SyncViewModel saves it into the phone history.
 */
class ClipboardSyncService : Service() {
    /**
     * Only the most recently forwarded Uri is kept. A repeat report of that same row is skipped,
     * but a later report for an older row is checked again.
     */
    private var lastScreenshotUri: String? = null

    /**
     * The Handler runs onChange on the main thread, so the query in isNewScreenshot runs there
     * too.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (uri != null && isNewScreenshot(uri)) {
                lastScreenshotUri = uri.toString()
                SyncServiceBridge.onScreenshot(uri)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Background sync")
                .build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .setContentTitle("OmniClip")
            .setContentText("Saving new screenshots to your phone clipboard history")
            .setOngoing(true)
            .build()
        // startForeground is called before the observer is registered, so the service is in the
        // foreground before it does any work. ServiceCompat leaves out the type on releases that
        // have no foreground service types.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // With notifyForDescendants set to true, a change to a single row such as
        // .../images/media/42 is reported with that row's Uri, not only with the collection Uri.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then runs
     * again and registers a fresh observer.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        contentResolver.unregisterContentObserver(observer)
        super.onDestroy()
    }

    /**
     * MediaStore reports an image several times (insert, then the end of pending), so a Uri is
     * handed on once, and only when it names a finished image in a Screenshots folder or file.
     */
    private fun isNewScreenshot(uri: Uri): Boolean {
        if (uri.toString() == lastScreenshotUri) return false
        val columns = mutableListOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA)
        // RELATIVE_PATH and IS_PENDING exist from Android 10 on, so older releases query only the
        // name and the file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            columns += listOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING)
        }
        val cursor = try {
            contentResolver.query(uri, columns.toTypedArray(), null, null, null)
        } catch (_: Exception) {
            null
        } ?: return false
        return cursor.use {
            if (!it.moveToFirst()) return false
            val pendingIndex = it.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)
            if (pendingIndex >= 0 && it.getInt(pendingIndex) == 1) return false
            // take(3) joins the name, the path and, from Android 10, the relative path; on older
            // releases the list has two columns and take(3) returns both. Example: name
            // "Screenshot_1.png" with RELATIVE_PATH "Pictures/Screenshots/" lowercases to text
            // that contains "screenshot".
            val names = columns.take(3).joinToString(" ") { column ->
                val index = it.getColumnIndex(column)
                if (index >= 0) it.getString(index).orEmpty() else ""
            }
            names.lowercase(Locale.ROOT).contains("screenshot")
        }
    }

    private companion object {
        const val CHANNEL_ID = "background_sync"
        const val NOTIFICATION_ID = 1
    }
}
