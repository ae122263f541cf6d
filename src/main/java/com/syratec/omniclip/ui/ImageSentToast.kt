/*
 * Wraps a short toast telling the user an image reached the desktop PC.
 */
package com.syratec.omniclip.ui

import android.content.Context
import android.widget.Toast

private class ImageSentToast(private val context: Context) {
    fun show() {
        Toast.makeText(context, "Image sent to desktop PC", Toast.LENGTH_SHORT).show()
    }
}
