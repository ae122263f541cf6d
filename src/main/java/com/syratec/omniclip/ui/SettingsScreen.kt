/*
 * Settings screen for desktop pairing, phone history retention, background screenshot sync and
 * support links. A pairing link can be typed and sent with Connect. It can also be read by
 * QrScanner once the camera permission is granted, which fills the field and connects at once.
 * Retention and background sync are radio and switch rows where the whole row takes the click and
 * calls the view model; their selected state comes back through view-model flows. The only local
 * state is the edited link text and whether the scanner is open.
 */
package com.syratec.omniclip.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.syratec.omniclip.ui.theme.FluentTheme

/**
 * The ids are what updateRetentionPeriod receives; "keep_all" is also the stored default in
 * PreferencesManager.
 */
private val retentionPeriods = listOf("keep_all" to "Keep all", "2_days" to "2 days", "1_week" to "1 week")

@Composable
fun SettingsScreen(viewModel: SyncViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val status by viewModel.status.collectAsState()
    val error by viewModel.error.collectAsState()
    val pairingLink by viewModel.pairingLink.collectAsState()
    val retentionPeriod by viewModel.retentionPeriod.collectAsState()
    val backgroundSyncEnabled by viewModel.backgroundSyncEnabled.collectAsState()
    // The field is seeded again whenever pairingLink changes, which replaces any unsent edit with
    // the new link.
    var link by remember(pairingLink) { mutableStateOf(pairingLink) }
    // This uses plain remember, so the scanner closes after rotation.
    var scanning by remember { mutableStateOf(false) }
    // A refused camera permission leaves the scanner closed.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        scanning = granted
    }
    // openPage starts a view intent, so the page opens in whatever app handles the link.
    val openPage = { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    // surfaceButton colours Connect; border outlines Connect, Cancel scanning and Disconnect.
    val surfaceButton = ButtonDefaults.buttonColors(containerColor = FluentTheme.colors.surfaceBg)
    val border = BorderStroke(1.dp, FluentTheme.colors.panelBorder)

    Scaffold(
        containerColor = FluentTheme.colors.pageBg,
        topBar = {
            TopAppBar(
                title = { Text("Settings", color = FluentTheme.colors.textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.KeyboardArrowDown, "Back", tint = FluentTheme.colors.textColor)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = FluentTheme.colors.pageBg)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SectionTitle("Desktop pairing")
            ConnectionState(viewModel)
            // Errors show here in the danger colour; MainScreen shows the same error flow too.
            if (error.isNotEmpty()) Text(error, color = FluentTheme.colors.dangerText, fontSize = 13.sp)
            OutlinedTextField(
                value = link,
                onValueChange = { link = it },
                placeholder = ComposableSingletonsSettingsScreenKt.pairingLinkPlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Connect sends the field text exactly as typed, even when the field is empty.
                Button(
                    onClick = { viewModel.connect(link) },
                    colors = surfaceButton,
                    border = border,
                    content = ComposableSingletonsSettingsScreenKt.connectButtonContent
                )
                // Each tap asks for the permission. When it is already granted, the launcher
                // returns true without a dialog and the scanner opens.
                Button(
                    onClick = { cameraPermission.launch(Manifest.permission.CAMERA) },
                    colors = ButtonDefaults.buttonColors(containerColor = FluentTheme.colors.accent),
                    content = ComposableSingletonsSettingsScreenKt.scanQrButtonContent
                )
            }
            if (scanning) {
                // scanning is cleared first, so the scanner leaves the composition and its camera
                // is paused; the scanned link then fills the field and is connected straight away.
                QrScanner(onScanned = { text ->
                    scanning = false
                    link = text
                    viewModel.connect(text)
                })
                // Cancel only closes the scanner; the field keeps its text.
                OutlinedButton(
                    onClick = { scanning = false },
                    border = border,
                    content = ComposableSingletonsSettingsScreenKt.cancelScanningButtonContent
                )
            }
            // Disconnect shows only when CONNECTED, not while connecting or awaiting approval.
            if (status == ConnectionStatus.CONNECTED) {
                OutlinedButton(onClick = { viewModel.disconnect() }, border = border) {
                    Text("Disconnect", color = FluentTheme.colors.dangerText)
                }
            }

            SectionTitle("Phone clipboard history")
            // Each option row is selectable as a whole with radio semantics. The RadioButton's
            // onClick is null, so only the row handles the click.
            retentionPeriods.forEach { (period, label) ->
                Row(
                    modifier = Modifier.selectable(retentionPeriod == period, role = Role.RadioButton) { viewModel.updateRetentionPeriod(period) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = retentionPeriod == period, onClick = null)
                    Text(label, color = FluentTheme.colors.textColor)
                }
            }
            // The switch row works the same way: toggleable passes the new value to
            // toggleBackgroundSync together with the context, and the Switch has no handler of its
            // own.
            Row(
                modifier = Modifier.toggleable(backgroundSyncEnabled, role = Role.Switch) { viewModel.toggleBackgroundSync(it, context) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Save new screenshots in the background", color = FluentTheme.colors.textColor, modifier = Modifier.weight(1f))
                Switch(checked = backgroundSyncEnabled, onCheckedChange = null)
            }

            // Both support buttons open an external page through openPage.
            SectionTitle("Support OmniClip")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { openPage("https://github.com/sponsors") },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFBF3989)),
                    content = ComposableSingletonsSettingsScreenKt.githubSponsorButtonContent
                )
                Button(
                    onClick = { openPage("https://www.buymeacoffee.com") },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B1B1B)),
                    content = ComposableSingletonsSettingsScreenKt.buyMeACoffeeButtonContent
                )
            }
            // The bottom space keeps the last buttons off the screen edge when the column is
            // scrolled to the end.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Section headings get 8 dp of extra top padding on top of the column's 8 dp spacing.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, color = FluentTheme.colors.textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

/** Live camera preview that decodes one QR code; leaving the composition stops the camera. */
@Composable
private fun QrScanner(onScanned: (String) -> Unit) {
    // The factory runs once, when the view is created. It limits decoding to QR codes, asks for a
    // single result and starts the camera with resume.
    AndroidView(
        factory = { context ->
            BarcodeView(context).apply {
                decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
                // decodeSingle delivers one result and then stops decoding, so onScanned fires
                // once for each scanner shown.
                decodeSingle { result -> onScanned(result.text) }
                resume()
            }
        },
        onRelease = { it.pause() },
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
    )
}
