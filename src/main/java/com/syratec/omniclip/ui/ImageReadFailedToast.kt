/*
 * Wraps a short toast reporting that image content could not be read.
 */
package com.syratec.omniclip.ui

import android.content.Context
import android.widget.Toast

private class ImageReadFailedToast(private val context: Context) {
    fun show() {
        Toast.makeText(context, "Failed to read image content", Toast.LENGTH_SHORT).show()
    }
}
