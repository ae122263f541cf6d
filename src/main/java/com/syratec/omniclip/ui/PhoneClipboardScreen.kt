/*
 * Shows the phone's clip history from syncViewModel.mobileClips as a searchable list, and supports
 * multi-select deletion, clearing the whole history, and a bottom sheet of actions for a single
 * clip. Each time the collected clips or the query change, they are deduplicated by content
 * fingerprint and then filtered by the query. The result drives the top bar, the empty state and
 * the LazyColumn rows. Selection mode, selected ids, the clear dialog flag and the clip shown in
 * the sheet are local Compose state, and the row actions share that state. Every change to the
 * data goes through a syncViewModel call, and this screen's own state is reset afterwards.
 */
package com.syratec.omniclip.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.syratec.omniclip.data.MobileClipEntity
import com.syratec.omniclip.ui.theme.FluentTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin

/**
 * onClose is called only when the top-left button is pressed outside selection mode; in selection
 * mode the same button leaves selection instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneClipboardScreen(syncViewModel: SyncViewModel, onClose: () -> Unit) {
    // The context is captured here because the copy and send actions in the sheet pass it to the
    // view model from inside click lambdas, where LocalContext cannot be read.
    val context = LocalContext.current
    // collectAsState recomposes this screen whenever the view model emits a new clip list, which
    // in turn invalidates the remembered deduplicated list below.
    val clips by syncViewModel.mobileClips.collectAsState()
    val status by syncViewModel.status.collectAsState()
    
    // The raw query text, including any spaces, is what the search field shows, what the
    // clear-search button checks, and what the filter lowercases.
    var query by remember { mutableStateOf("") }
    // Held as state objects too, so the row actions (StartSelectionAction and the others) can
    // write them.
    val selectedIdsState = remember { mutableStateOf(setOf<Int>()) }
    var selectedIds by selectedIdsState
    val selectionModeState = remember { mutableStateOf(false) }
    var selectionMode by selectionModeState
    // Only the "Clear All" top-bar button sets this flag; the dialog's confirm, cancel and dismiss
    // paths all set it back to false.
    var showClearDialog by remember { mutableStateOf(false) }
    val selectedEntityState = remember { mutableStateOf<MobileClipEntity?>(null) }
    // A non-null value both chooses which clip the action sheet shows and keeps the sheet in
    // composition; setting it to null removes the sheet.
    var selectedEntity by selectedEntityState
    
    // With skipPartiallyExpanded false the sheet may rest half-open; each action hides it through
    // this state before clearing selectedEntity.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // The scope is tied to this composable, so a hide animation still running when the screen
    // leaves composition is cancelled.
    val scope = rememberCoroutineScope()

    // Drop duplicate clips, then filter by the search query
    val dedupedClips = remember(clips, query) {
        // The fingerprints seen so far in this pass are kept here; the set is rebuilt on every
        // recomputation, so no state carries over between runs.
        val seen = mutableSetOf<String>()
        // The filter keeps the original order and keeps only the first clip for each fingerprint;
        // later clips with the same content are dropped from the display but are not deleted.
        val deduped = clips.filter { clip ->
            val fingerprint = if (clip.contentType == "image") {
                "image:${clip.imageDataUrl ?: clip.byteSize}"
            } else {
                "${clip.contentType}:${clip.fullText ?: clip.textPreview}"
            }
            // add returns true only the first time a fingerprint appears. For example, two image
            // clips that both have a null imageDataUrl and a byteSize of 2048 both give
            // "image:2048", so only the first one is shown. Text clips fall back to textPreview
            // when fullText is null.
            seen.add(fingerprint)
        }
        // A query that is empty or only whitespace skips filtering and shows every deduplicated
        // clip.
        if (query.trim().isEmpty()) {
            deduped
        } else {
            // The untrimmed query is lowercased, so leading or trailing spaces must also match. A
            // clip matches if either its textPreview or its fullText contains the query; a null
            // fullText counts as no match on that field.
            val normalized = query.lowercase(Locale.getDefault())
            deduped.filter {
                it.textPreview.lowercase(Locale.getDefault()).contains(normalized) ||
                (it.fullText?.lowercase(Locale.getDefault())?.contains(normalized) ?: false)
            }
        }
    }

    // Created once per composition with the locale at that time, and used only to show the hour
    // and minute, so clips from different days show the same kind of value.
    val dateFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    Scaffold(
        containerColor = FluentTheme.colors.pageBg,
        topBar = {
            TopAppBar(
                title = {
                    if (selectionMode) {
                        // The count is taken from selectedIds, which can still hold ids of clips
                        // hidden by the current search.
                        Text("${selectedIds.size} Selected", color = FluentTheme.colors.textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    } else {
                        Text("Phone Clipboard", color = FluentTheme.colors.textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (selectionMode) {
                            // Both fields are reset together, so the next time selection mode is
                            // entered it starts from an empty set.
                            selectionMode = false
                            selectedIds = setOf()
                        } else {
                            onClose()
                        }
                    }) {
                        Icon(
                            imageVector = if (selectionMode) Icons.Default.Close else Icons.Default.KeyboardArrowDown,
                            contentDescription = "Back",
                            tint = FluentTheme.colors.textColor
                        )
                    }
                },
                actions = {
                    if (selectionMode) {
                        // Select All works as a toggle based on size. If the number of selected
                        // ids equals the number of visible clips, the selection is cleared;
                        // otherwise it becomes exactly the visible clip ids. For example, with 5
                        // visible clips and 3 selected, one press selects all 5 and a second press
                        // clears them.
                        IconButton(onClick = {
                            if (selectedIds.size == dedupedClips.size) {
                                selectedIds = setOf()
                            } else {
                                selectedIds = dedupedClips.map { it.id }.toSet()
                            }
                        }) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = "Select All",
                                tint = FluentTheme.colors.textColor
                            )
                        }
                        // The selected ids are passed as a list before the local selection is
                        // cleared; after the call, selection mode closes whatever the view model
                        // does with them.
                        IconButton(onClick = {
                            syncViewModel.deleteMobileClips(selectedIds.toList())
                            selectionMode = false
                            selectedIds = setOf()
                        }) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = "Delete Selected",
                                tint = FluentTheme.colors.dangerText
                            )
                        }
                    } else {
                        // The clear button depends on the filtered list, so it disappears when a
                        // search has no matches even if the history still has clips.
                        if (dedupedClips.isNotEmpty()) {
                            TextButton(onClick = { showClearDialog = true }) {
                                Text("Clear All", color = FluentTheme.colors.textColor, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = FluentTheme.colors.pageBg
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // Search field
            val searchShape = RoundedCornerShape(FluentTheme.dims.controlRadius)
            // Each keystroke updates query, which re-runs the remembered dedup-and-filter block
            // above.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("Search phone clips...", fontSize = 14.sp, color = FluentTheme.colors.textMuted) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                singleLine = true,
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "Search",
                        tint = FluentTheme.colors.textMuted
                    )
                },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear icon appears for any non-empty query, including whitespace,
                        // and resets the query to an empty string.
                        IconButton(onClick = { query = "" }) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Clear Search",
                                tint = FluentTheme.colors.textMuted
                            )
                        }
                    }
                },
                shape = searchShape,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = FluentTheme.colors.textColor,
                    unfocusedTextColor = FluentTheme.colors.textColor,
                    focusedContainerColor = FluentTheme.colors.surfaceBg,
                    unfocusedContainerColor = FluentTheme.colors.surfaceBg,
                    focusedBorderColor = FluentTheme.colors.accent,
                    unfocusedBorderColor = FluentTheme.colors.panelBorder,
                )
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // weight(1f) on both branches fills the height left below the search field, so the
            // empty message centres in the remaining space and the list scrolls within it.
            if (dedupedClips.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Outlined.Assignment,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = FluentTheme.colors.textMuted
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = if (query.isNotEmpty()) "No matching clips found" else "Clipboard history is empty",
                            color = FluentTheme.colors.textMuted,
                            fontSize = 15.sp
                        )
                    }
                }
            } else {
                // Rows are spaced 8dp apart, and bottom padding keeps the last row clear of the
                // screen edge.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys must be unique within the list, since Compose rejects duplicate keys;
                    // deduplication by fingerprint does not by itself make ids unique. Stable keys
                    // keep each row's state attached to its clip when clips are removed or the
                    // list is reordered.
                    items(dedupedClips, key = { it.id }) { entity ->
                        val isSelected = selectedIds.contains(entity.id)
                        
                        val rowShape = RoundedCornerShape(FluentTheme.dims.controlRadius)
                        // The background and border are drawn with the rounded shape, and the clip
                        // comes before combinedClickable so the press ripple stays inside the
                        // corners. Padding comes last, so the whole padded area responds to
                        // clicks.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (isSelected) FluentTheme.colors.successBg else FluentTheme.colors.surfaceBg,
                                    rowShape
                                )
                                .border(
                                    1.dp,
                                    if (isSelected) FluentTheme.colors.accent else FluentTheme.colors.panelBorder,
                                    rowShape
                                )
                                .clip(rowShape)
                                // A long press starts selection with this clip; a tap toggles it
                                // while selecting and otherwise opens the action sheet.
                                .combinedClickable(
                                    onLongClick = StartSelectionAction(entity, selectionModeState, selectedIdsState),
                                    onClick = ToggleSelectionOrOpenAction(isSelected, entity, selectionModeState, selectedIdsState, selectedEntityState)
                                )
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox is added only in selection mode, which pushes the
                            // preview to the right. It is passed the same state objects as the row
                            // gestures, so checking it and tapping the row change the same
                            // selection.
                            if (selectionMode) {
                                Checkbox(
                                    checked = isSelected,
                                    onCheckedChange = SelectionCheckboxAction(entity, selectedIdsState, selectionModeState),
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = FluentTheme.colors.accent,
                                        uncheckedColor = FluentTheme.colors.textMuted
                                    )
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                            }
                            
                            // Preview box of image or text
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(Color.Transparent)
                                    .padding(vertical = 4.dp)
                            ) {
                                // The image layout needs both the "image" type and a non-null
                                // path. An image clip without a path falls through to the text
                                // layout and is labelled "Text".
                                if (entity.contentType == "image" && entity.imageDataUrl != null) {
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            if (entity.isPinned) {
                                                Icon(
                                                    imageVector = Icons.Default.PushPin,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(14.dp),
                                                    tint = FluentTheme.colors.accent
                                                )
                                                Spacer(modifier = Modifier.width(4.dp))
                                            }
                                            Box(
                                                modifier = Modifier
                                                    .background(FluentTheme.colors.pageBg, RoundedCornerShape(2.dp))
                                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                                            ) {
                                                // If byteSize is an integer type, the division
                                                // truncates: 1536 bytes shows as "1 KB", and
                                                // anything under 1024 bytes shows as "0 KB".
                                                Text(
                                                    text = "Image • ${entity.byteSize / 1024} KB",
                                                    color = FluentTheme.colors.textMuted,
                                                    fontSize = 10.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                            Spacer(modifier = Modifier.width(8.dp))
                                            // The side label depends only on sentFromMobile: true
                                            // is highlighted with the accent colour, false is
                                            // muted.
                                            Text(
                                                text = if (entity.sentFromMobile) "• Phone Side" else "• Desktop Side",
                                                color = if (entity.sentFromMobile) FluentTheme.colors.accent else FluentTheme.colors.textMuted,
                                                fontWeight = FontWeight.Bold,
                                                fontSize = 10.sp
                                            )
                                        }
                                        // In-line preview image box
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(60.dp)
                                                .background(FluentTheme.colors.pageBg, RoundedCornerShape(4.dp))
                                                .clip(RoundedCornerShape(4.dp)),
                                            contentAlignment = Alignment.TopStart
                                        ) {
                                            // imageDataUrl is used as a local file path, and Coil
                                            // loads the File asynchronously. Fit scales the whole
                                            // image to fit the fixed 60dp-high box without
                                            // cropping.
                                            AsyncImage(
                                                model = File(entity.imageDataUrl),
                                                contentDescription = null,
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Fit
                                            )
                                        }
                                    }
                                } else {
                                    // The text layout uses the same header as the image layout,
                                    // with the pin icon, type chip and side label, but shows
                                    // textPreview, cut to three lines with an ellipsis.
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            if (entity.isPinned) {
                                                Icon(
                                                    imageVector = Icons.Default.PushPin,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(14.dp),
                                                    tint = FluentTheme.colors.accent
                                                )
                                                Spacer(modifier = Modifier.width(4.dp))
                                            }
                                            Box(
                                                modifier = Modifier
                                                    .background(FluentTheme.colors.pageBg, RoundedCornerShape(2.dp))
                                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                                            ) {
                                                Text(
                                                    text = "Text",
                                                    color = FluentTheme.colors.textMuted,
                                                    fontSize = 10.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                            Spacer(modifier = Modifier.width(8.dp))
                                            Text(
                                                text = if (entity.sentFromMobile) "• Phone Side" else "• Desktop Side",
                                                color = if (entity.sentFromMobile) FluentTheme.colors.accent else FluentTheme.colors.textMuted,
                                                fontWeight = FontWeight.Bold,
                                                fontSize = 10.sp
                                            )
                                        }
                                        Text(
                                            text = entity.textPreview,
                                            color = FluentTheme.colors.textColor,
                                            fontSize = 14.sp,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 3
                                        )
                                    }
                                }
                            }
                            
                            Spacer(modifier = Modifier.width(8.dp))
                            
                            // Because the width is shared with the weighted preview box, the time
                            // stays at the row's end no matter how long the preview is.
                            Text(
                                text = dateFormat.format(entity.createdAt),
                                color = FluentTheme.colors.textMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
        }
    }
    
    // Confirm deletion dialog
    if (showClearDialog) {
        // The dialog sits outside the Scaffold and appears whenever the flag is set. Confirming
        // calls the view model's clear method and also clears any selection, so no ids from
        // deleted clips remain selected.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text("Clear phone clipboard?", color = FluentTheme.colors.textColor, fontWeight = FontWeight.Bold) },
            text = { Text("All non-pinned mobile clip history entries will be deleted. This cannot be undone.", color = FluentTheme.colors.textMuted) },
            confirmButton = {
                TextButton(onClick = {
                    syncViewModel.clearAllUnpinnedMobileHistory()
                    selectedIds = setOf()
                    selectionMode = false
                    showClearDialog = false
                }) {
                    Text("Clear All", color = FluentTheme.colors.dangerText)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    Text("Cancel", color = FluentTheme.colors.textColor)
                }
            },
            containerColor = FluentTheme.colors.surfaceBg,
            titleContentColor = FluentTheme.colors.textColor,
            textContentColor = FluentTheme.colors.textMuted
        )
    }
    
    // Clip Actions bottom sheet
    if (selectedEntity != null) {
        // The value is copied into a local because a delegated state property cannot be
        // smart-cast. The local also keeps the sheet's lambdas pointing at this clip while
        // selectedEntity is set to null during the hide animation.
        val entity = selectedEntity!!
        // Swiping down or tapping outside the sheet calls onDismissRequest, which clears
        // selectedEntity right away; the buttons instead wait for the hide animation.
        ModalBottomSheet(
            onDismissRequest = { selectedEntity = null },
            sheetState = sheetState,
            containerColor = FluentTheme.colors.surfaceBg,
            contentColor = FluentTheme.colors.textColor
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 8.dp)
            ) {
                // Title
                Text(
                    text = "Clip Actions",
                    color = FluentTheme.colors.textColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(12.dp))
                
                // Action box containing clip content
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(FluentTheme.colors.pageBg)
                        .border(1.dp, FluentTheme.colors.panelBorder, RoundedCornerShape(8.dp))
                        .padding(12.dp)
                ) {
                    // The larger preview uses the same rule as the list row: an image layout only
                    // when there is a path, and text otherwise.
                    if (entity.contentType == "image" && entity.imageDataUrl != null) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(120.dp)
                                .clip(RoundedCornerShape(4.dp))
                        ) {
                            AsyncImage(
                                model = File(entity.imageDataUrl),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit
                            )
                        }
                    } else {
                        // Here fullText is preferred, with textPreview used when it is null, and
                        // up to four lines are shown, so the sheet can show more than the
                        // three-line preview in the list.
                        Text(
                            text = entity.fullText ?: entity.textPreview,
                            color = FluentTheme.colors.textColor,
                            fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 4
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // Action rows
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The view model action starts before the sheet begins to close, so
                            // the copy request does not wait for the animation.
                            syncViewModel.copyMobileClipToClipboard(entity, context)
                            // The hide animation runs in the composable's scope.
                            // invokeOnCompletion clears selectedEntity when it ends, or when it is
                            // cancelled, so the sheet leaves composition after animating out
                            // instead of disappearing at once.
                            scope.launch { sheetState.hide() }.invokeOnCompletion { selectedEntity = null }
                        }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.ContentCopy,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = FluentTheme.colors.textColor
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    Column {
                        Text("Copy to Clipboard", color = FluentTheme.colors.textColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text("Saves this clip to your phone's clipboard", color = FluentTheme.colors.textMuted, fontSize = 12.sp)
                    }
                }
                
                Divider(color = FluentTheme.colors.panelBorder)
                
                // The connection status is read from the collected state on each recomposition, so
                // the send row turns on or off as soon as the status changes while the sheet is
                // open.
                val isConnected = status == ConnectionStatus.CONNECTED
                // clickable(enabled = isConnected) ignores taps while disconnected, so neither the
                // send call nor the sheet hide runs. The muted colours and "Not connected to PC"
                // text show this state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = isConnected) {
                            syncViewModel.sendMobileClipToDesktop(entity, context)
                            scope.launch { sheetState.hide() }.invokeOnCompletion { selectedEntity = null }
                        }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Send,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = if (isConnected) FluentTheme.colors.textColor else FluentTheme.colors.textMuted
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    Column {
                        Text(
                            "Send to Desktop",
                            color = if (isConnected) FluentTheme.colors.textColor else FluentTheme.colors.textMuted,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            if (isConnected) "Send this clip to connected PC" else "Not connected to PC",
                            color = FluentTheme.colors.textMuted,
                            fontSize = 12.sp
                        )
                    }
                }
                
                Divider(color = FluentTheme.colors.panelBorder)
                
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The inverse of the clip's current pin flag is passed, so the same
                            // row pins an unpinned clip and unpins a pinned one; the icon and
                            // label are chosen from the same flag.
                            syncViewModel.pinMobileClip(entity.id, !entity.isPinned)
                            scope.launch { sheetState.hide() }.invokeOnCompletion { selectedEntity = null }
                        }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = if (entity.isPinned) Icons.Default.PushPin else Icons.Outlined.OutlinedPushPin,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = FluentTheme.colors.textColor
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    Column {
                        Text(
                            if (entity.isPinned) "Unpin Clip" else "Pin Clip",
                            color = FluentTheme.colors.textColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text("Keep this clip at the top of the history", color = FluentTheme.colors.textMuted, fontSize = 12.sp)
                    }
                }
                
                Divider(color = FluentTheme.colors.panelBorder)
                
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Only this clip's id is passed. Unlike the bulk delete in the top
                            // bar, this does not change selectedIds or selectionMode.
                            syncViewModel.deleteMobileClip(entity.id)
                            scope.launch { sheetState.hide() }.invokeOnCompletion { selectedEntity = null }
                        }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = FluentTheme.colors.dangerText
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    Column {
                        Text("Delete", color = FluentTheme.colors.dangerText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text("Remove this clip from history", color = FluentTheme.colors.textMuted, fontSize = 12.sp)
                    }
                }
                
                // The Back button below makes no view model call; it runs the same hide-then-clear
                // sequence as the actions, so closing through it is also animated.
                Spacer(modifier = Modifier.height(8.dp))
                
                // Back action button
                Button(
                    onClick = {
                        scope.launch { sheetState.hide() }.invokeOnCompletion { selectedEntity = null }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(FluentTheme.dims.controlRadius),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FluentTheme.colors.pageBg
                    ),
                    border = BorderStroke(1.dp, FluentTheme.colors.panelBorder)
                ) {
                    Text("Back", color = FluentTheme.colors.textColor)
                }
                
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}
