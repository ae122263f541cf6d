/*
 * Shows a short "Image sent to desktop!" toast; the private class is reached only through
 * showImageSentToast.
 */
package com.syratec.omniclip.ui

import android.content.Context
import android.widget.Toast

private class DesktopImageSentToast(private val context: Context) {
    fun show() {
        Toast.makeText(context, "Image sent to desktop!", Toast.LENGTH_SHORT).show()
    }
}

fun showImageSentToast(context: Context) = DesktopImageSentToast(context).show()
