/*
 * Hosts the three screens on one SyncViewModel tied to this activity and switches among them with
 * a saved string. At start it reads the stored background-sync setting once and, when it is on,
 * asks the view model to turn sync on. It also asks the view model to check the clipboard each
 * time the window gains focus.
 */
package com.syratec.omniclip

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.syratec.omniclip.data.PreferencesManager
import com.syratec.omniclip.ui.MainScreen
import com.syratec.omniclip.ui.PhoneClipboardScreen
import com.syratec.omniclip.ui.SettingsScreen
import com.syratec.omniclip.ui.SyncViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps the same view model across configuration changes, so every screen shares
     * its state.
     */
    private val viewModel: SyncViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Background sync is on until the user turns it off in Settings.
        lifecycleScope.launch {
            // first() takes only the current stored value, which is true when nothing has been
            // saved, so a first launch turns sync on.
            if (PreferencesManager(this@MainActivity).backgroundSyncEnabledFlow.first()) {
                viewModel.toggleBackgroundSync(true, this@MainActivity)
            }
        }
        setContent {
            // rememberSaveable keeps the screen name across rotation; any value other than
            // "settings" or "phone" shows the main screen.
            var screen by rememberSaveable { mutableStateOf("main") }
            // Back is intercepted only off the main screen; on the main screen it falls through to
            // the default handling.
            BackHandler(enabled = screen != "main") { screen = "main" }
            when (screen) {
                "settings" -> SettingsScreen(viewModel, onClose = { screen = "main" })
                "phone" -> PhoneClipboardScreen(viewModel, onClose = { screen = "main" })
                else -> MainScreen(
                    viewModel,
                    onOpenSettings = { screen = "settings" },
                    onOpenPhoneClipboard = { screen = "phone" }
                )
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Android lets an app read the clipboard only while one of its windows has focus.
        if (hasFocus) viewModel.checkForNewClipboardContent(this)
    }
}
