/*
 * Shows a short toast confirming that an offline item was unpinned.
 */
package com.syratec.omniclip.ui

import android.content.Context
import android.widget.Toast

suspend fun showUnpinnedToast(context: Context) {
    Toast.makeText(context, "Unpinned Offline Item",     Toast.LENGTH_SHORT).show()

}
