/*
 * Shows a long toast with the error's localized message when removing an offline item fails.
 */
package com.syratec.omniclip.ui

import android.content.Context
import android.widget.Toast

suspend fun showUnpinError(context: Context, e: Exception) {
    Toast.makeText(context, "Error removing offline: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
}
