/*
 * Draws the desktop clip list: connection status, a message line, search with refresh, filter
 * chips, a paged clip list and a button that sends the phone clipboard. All state comes from
 * SyncViewModel flows, and the screen only calls back into the view model. The "offline" filter
 * swaps the desktop list for saved copies turned into SyncClipSummary rows. pinnedIds, built from
 * those copies, marks the rows and picks the save or remove button in the detail sheet.
 * ClipDetailSheet overlays the screen whenever a detail is selected or loading.
 */
package com.syratec.omniclip.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OfflinePin
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.syratec.omniclip.data.MobileClipEntity
import com.syratec.omniclip.data.SyncClipDetail
import com.syratec.omniclip.data.SyncClipSummary
import com.syratec.omniclip.ui.theme.FluentTheme
import java.io.File
import kotlinx.coroutines.launch

/**
 * Each pair is a filter id and then its label; the id is what activeFilter holds and what the list
 * code compares with "offline".
 */
private val filters = listOf("all" to "All", "offline" to "Offline")

@Composable
fun MainScreen(viewModel: SyncViewModel, onOpenSettings: () -> Unit, onOpenPhoneClipboard: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status by viewModel.status.collectAsState()
    val clips by viewModel.clips.collectAsState()
    val totalClips by viewModel.totalClips.collectAsState()
    val isRefreshing by viewModel.isRefreshingClips.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val error by viewModel.error.collectAsState()
    val actionMessage by viewModel.actionMessage.collectAsState()
    // activeFilter and offlineClips stay as State objects, without by, because they are handed to
    // FilterItemContent and ClipItemContent.
    val activeFilter = viewModel.activeFilter.collectAsState()
    val offlineClips = viewModel.offlineClips.collectAsState()
    // Ids of the clips saved offline. A desktop clip whose id is in this set shows the saved mark,
    // and its detail sheet shows a Remove offline button.
    val pinnedIds = offlineClips.value.map { it.id }.toSet()
    // In the offline filter the saved copies are the list, so they open without a connection.
    val shownClips = if (activeFilter.value == "offline") {
        offlineClips.value.map {
            // Each saved copy keeps its id, so pinnedIds marks every row in this view.
            SyncClipSummary(it.id, it.contentType, it.textPreview, it.isFavorite, it.isLocked, it.createdAt, null, it.fullText)
        }
    } else {
        clips
    }

    Scaffold(
        containerColor = FluentTheme.colors.pageBg,
        topBar = {
            TopAppBar(
                title = { Text("OmniClip", color = FluentTheme.colors.textColor, fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onOpenPhoneClipboard) {
                        Icon(Icons.Default.PhoneAndroid, "Phone Clipboard", tint = FluentTheme.colors.textColor)
                    }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Default.Settings, "Settings", tint = FluentTheme.colors.textColor)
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
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            ConnectionState(viewModel)
            // An error takes the place of an action message when both are set; tapping the line
            // calls clearNotifications.
            if (error.isNotEmpty() || actionMessage.isNotEmpty()) {
                Text(
                    text = error.ifEmpty { actionMessage },
                    color = if (error.isNotEmpty()) FluentTheme.colors.dangerText else FluentTheme.colors.textColor,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(FluentTheme.colors.successBg, RoundedCornerShape(FluentTheme.dims.controlRadius))
                        .clickable { viewModel.clearNotifications() }
                        .padding(8.dp)
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Every keystroke stores the query and launches a separate refreshClipsAfterDelay
                // on this screen's scope, so those calls are cancelled when MainScreen leaves the
                // composition.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = {
                        viewModel.setSearchQuery(it)
                        scope.launch { viewModel.refreshClipsAfterDelay() }
                    },
                    placeholder = { Text("Search desktop clips...", color = FluentTheme.colors.textMuted) },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // While a refresh runs, a spinner replaces the button, so a second manual refresh
                // cannot be started.
                if (isRefreshing) {
                    CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), color = FluentTheme.colors.accent)
                } else {
                    // An empty query is passed as null rather than as an empty string.
                    IconButton(onClick = { viewModel.refreshClips(searchQuery.ifEmpty { null }) }) {
                        Icon(Icons.Default.Refresh, "Refresh", tint = FluentTheme.colors.textColor)
                    }
                }
            }
            // The item classes are called directly: the Compose compiler gives a class that
            // implements a composable function type no working Function4 bridge.
            val filterItem = FilterItemContent(filters, viewModel, activeFilter)
            // The key lambda reads a filter's id, which is the first of its pair, such as "all".
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = filters.size,
                    key = FilterItemKeyMapper({ (it as Pair<*, *>).first!! }, filters),
                    contentType = FilterItemTypeMapper(FilterItemNullKey, filters)
                ) { filterItem(this, it) }
            }
            // The checks run in order, so the offline filter wins over the connection state.
            // Example: while disconnected, the search text "abc" shows the not-connected text, not
            // "No matching clips found".
            if (shownClips.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text(
                        text = when {
                            activeFilter.value == "offline" -> "No clips saved offline yet"
                            status != ConnectionStatus.CONNECTED -> "Not connected. Pair with your desktop in Settings."
                            searchQuery.isNotEmpty() -> "No matching clips found"
                            else -> "No clips on your desktop yet"
                        },
                        color = FluentTheme.colors.textMuted,
                        fontSize = 15.sp
                    )
                }
            } else {
                // ClipItemContent gets shownClips, so in the offline filter its rows are the saved
                // copies.
                val clipItem = ClipItemContent(shownClips, pinnedIds, context, activeFilter, offlineClips, viewModel)
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by clip id, so ids must be unique within shownClips;
                    // LazyColumn rejects duplicate keys.
                    items(
                        count = shownClips.size,
                        key = ClipItemKeyMapper({ (it as SyncClipSummary).id }, shownClips),
                        contentType = ClipItemTypeMapper(ClipItemNullKey, shownClips)
                    ) { clipItem(this, it) }
                    // Paging counts clips, not shownClips, and is hidden in the offline filter.
                    // Example: 50 loaded of 120 shows "Load more (50 of 120)" and requests offset
                    // 50 with the current query.
                    if (activeFilter.value != "offline" && clips.size < totalClips) {
                        item {
                            TextButton(onClick = { viewModel.requestClips(offset = clips.size, search = searchQuery.ifEmpty { null }) }) {
                                Text("Load more (${clips.size} of $totalClips)", color = FluentTheme.colors.accent)
                            }
                        }
                    }
                }
            }
            // Sending is possible only while the status is CONNECTED.
            Button(
                onClick = { viewModel.readClipboardToSend(context) },
                enabled = status == ConnectionStatus.CONNECTED,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                shape = RoundedCornerShape(FluentTheme.dims.controlRadius),
                colors = ButtonDefaults.buttonColors(containerColor = FluentTheme.colors.accent)
            ) {
                Text("Send Phone Clipboard to PC")
            }
        }
    }
    // The sheet is drawn after the Scaffold, so it sits above it; it composes nothing while no
    // detail is selected or loading.
    ClipDetailSheet(viewModel, pinnedIds)
}

/** Status, desktop host and pairing progress; shared by the main and settings screens. */
@Composable
internal fun ConnectionState(viewModel: SyncViewModel) {
    val status by viewModel.status.collectAsState()
    val serverAddress by viewModel.serverAddress.collectAsState()
    val pairingMessage by viewModel.pairingMessage.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot takes the accent colour only when CONNECTED; the other three states share the
        // border colour.
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(
                    if (status == ConnectionStatus.CONNECTED) FluentTheme.colors.accent else FluentTheme.colors.panelBorder,
                    CircleShape
                )
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column {
            Text(
                text = when (status) {
                    ConnectionStatus.DISCONNECTED -> "Disconnected"
                    ConnectionStatus.CONNECTING -> "Connecting to $serverAddress"
                    ConnectionStatus.AWAITING_APPROVAL -> "Waiting for approval on $serverAddress"
                    ConnectionStatus.CONNECTED -> "Connected to $serverAddress"
                },
                color = FluentTheme.colors.textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            // The pairing line appears only while the view model holds a non-empty pairing
            // message.
            if (pairingMessage.isNotEmpty()) {
                Text(pairingMessage, color = FluentTheme.colors.textMuted, fontSize = 12.sp)
            }
        }
    }
}

/** One desktop clip: type, preview, time, and marks for locked, favourite and saved offline. */
@Composable
fun ClipRowItem(item: SyncClipSummary, isPinned: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(FluentTheme.dims.controlRadius)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(FluentTheme.colors.surfaceBg, shape)
            .border(1.dp, FluentTheme.colors.panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The type string is shown with its first letter uppercased; for example, "image"
            // becomes "Image".
            Text(
                text = item.contentType.replaceFirstChar { it.uppercase() },
                color = FluentTheme.colors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.weight(1f))
            // Marks appear in the order locked, favourite, saved offline, and each one appears
            // only when its flag is set.
            if (item.isLocked) Icon(Icons.Default.Lock, "Locked", Modifier.size(14.dp), FluentTheme.colors.textMuted)
            if (item.isFavorite) Icon(Icons.Default.Star, "Favorite", Modifier.size(14.dp), FluentTheme.colors.accent)
            if (isPinned) Icon(Icons.Default.OfflinePin, "Saved offline", Modifier.size(14.dp), FluentTheme.colors.accent)
            Spacer(modifier = Modifier.width(6.dp))
            // createdAt is shown as the string it arrives as, with no formatting.
            Text(item.createdAt, color = FluentTheme.colors.textMuted, fontSize = 11.sp)
        }
        // Long previews stop at three lines with an ellipsis; the full text is shown in the detail
        // sheet.
        Text(
            text = item.textPreview,
            color = FluentTheme.colors.textColor,
            fontSize = 14.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The open clip: a spinner while it loads, then its text or image with copy, save or remove
 * offline, and close. Every action hides the sheet before the detail is cleared.
 */
@Composable
private fun ClipDetailSheet(viewModel: SyncViewModel, pinnedIds: Set<Int>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail by viewModel.selectedDetail.collectAsState()
    val isLoading by viewModel.isDetailLoading.collectAsState()
    val current = detail
    // Nothing is composed when there is no detail and no request in flight. A null detail with a
    // request in flight shows the sheet with a spinner.
    if (current == null && !isLoading) return
    // skipPartiallyExpanded opens the sheet fully, so hide goes straight to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swiping the sheet away or tapping outside it dismisses through cancelDetailRequest, the same
    // call that every button ends with.
    ModalBottomSheet(
        onDismissRequest = { viewModel.cancelDetailRequest() },
        sheetState = sheetState,
        containerColor = FluentTheme.colors.surfaceBg
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
            if (current == null) {
                CircularProgressIndicator(color = FluentTheme.colors.accent)
            } else {
                // Desktop images come as data URLs; offline copies hold a file path.
                val image = current.imageDataUrl
                // The decoded bytes are remembered per image string, so recomposition does not
                // decode the Base64 again; a string that is not a data URL gives null.
                val imageBytes = remember(image) { image?.let { dataUrlBytes(it) } }
                if (current.contentType == "image" && image != null) {
                    val bitmap = remember(imageBytes) { imageBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                    // A data URL that decodes to a bitmap is drawn directly; otherwise the string
                    // is treated as a file path and loaded by Coil.
                    if (bitmap != null) {
                        Image(bitmap.asImageBitmap(), null, Modifier.fillMaxWidth().heightIn(max = 320.dp), contentScale = ContentScale.Fit)
                    } else {
                        AsyncImage(File(image), null, Modifier.fillMaxWidth().heightIn(max = 320.dp), contentScale = ContentScale.Fit)
                    }
                } else {
                    // Text clips show the full text when it is present, otherwise the preview, and
                    // scroll within 320 dp.
                    Text(
                        text = current.fullText ?: current.textPreview,
                        color = FluentTheme.colors.textColor,
                        fontSize = 14.sp,
                        modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())
                    )
                }
                Spacer(modifier = Modifier.size(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Hiding runs first, and cancelDetailRequest waits in invokeOnCompletion,
                    // which runs whether hide finishes or is cancelled. Clearing the detail first
                    // would make the check above return early and drop the sheet without its
                    // animation.
                    OutlinedButton(onClick = {
                        viewModel.copyMobileClipToClipboard(current.toCopyableClip(context, imageBytes), context)
                        scope.launch(block = HideSheetAfterCopy(sheetState)).invokeOnCompletion { viewModel.cancelDetailRequest() }
                    }) { Text("Copy", color = FluentTheme.colors.textColor) }
                    // The button follows the pinnedIds passed in from MainScreen, so it reflects
                    // the saved copies as of the last composition.
                    if (current.id in pinnedIds) {
                        OutlinedButton(onClick = {
                            viewModel.unpinClipOffline(current.id, context)
                            scope.launch(block = HideSheetAfterRemoveOffline(sheetState)).invokeOnCompletion { viewModel.cancelDetailRequest() }
                        }) { Text("Remove offline", color = FluentTheme.colors.dangerText) }
                    } else {
                        OutlinedButton(onClick = {
                            viewModel.pinClipOffline(current, context)
                            scope.launch(block = HideSheetAfterSaveOffline(sheetState)).invokeOnCompletion { viewModel.cancelDetailRequest() }
                        }) { Text("Save offline", color = FluentTheme.colors.textColor) }
                    }
                    // Close only hides the sheet and clears the detail; it changes nothing that is
                    // stored.
                    TextButton(onClick = {
                        scope.launch(block = HideSheetOnClose(sheetState)).invokeOnCompletion { viewModel.cancelDetailRequest() }
                    }) { Text("Close", color = FluentTheme.colors.textColor) }
                }
            }
            Spacer(modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * Only strings that start with "data:" are decoded, using the text after the first comma, as in
 * "data:image/png;base64,<payload>". Bad Base64 makes Base64.decode throw, and runCatching turns
 * that into null.
 */
private fun dataUrlBytes(url: String): ByteArray? =
    if (url.startsWith("data:")) runCatching { Base64.decode(url.substringAfter(","), Base64.DEFAULT) }.getOrNull() else null

/**
 * copyMobileClipToClipboard marks the write as the app's own, so the copy is not saved again as a
 * phone clip. It copies images from a file, so a desktop image is written to the cache first.
 */
private fun SyncClipDetail.toCopyableClip(context: android.content.Context, imageBytes: ByteArray?): MobileClipEntity {
    // Desktop image bytes are written to one fixed cache file, which is replaced on each copy;
    // without bytes, the stored imageDataUrl is passed on unchanged.
    val path = imageBytes?.let { File(context.cacheDir, "desktop_clip.png").apply { writeBytes(it) }.absolutePath } ?: imageDataUrl
    return MobileClipEntity(contentType = contentType, textPreview = textPreview, fullText = fullText, imageDataUrl = path, byteSize = byteSize)
}
