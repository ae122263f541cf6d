/*
 * Draws one clipboard entry, looked up by index in a fixed list, as a lazy-list row showing a
 * thumbnail or type icon, a one-line preview, a creation time and an optional pin marker.
 * Selection and action state live in MutableState holders supplied from outside. Reading them here
 * makes the row recompose whenever another row or screen changes them. Click, long-press, checkbox
 * and menu callbacks are action objects built around those same holders. Whether selection mode is
 * on decides if a leading checkbox or a trailing menu button appears.
 */
package com.syratec.omniclip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.syratec.omniclip.data.MobileClipEntity
import com.syratec.omniclip.ui.theme.FluentTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

// Renders one clip row of the phone clipboard list.
class PhoneClipboardItem(
    private val items: List<MobileClipEntity>,
    private val selectedClipIds: MutableState<Set<Int>>,
    private val isSelectionMode: MutableState<Boolean>,
    private val activeActionClip: MutableState<MobileClipEntity?>,
    private val timeFormat: SimpleDateFormat
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {

    /**
     * The lazy list calls this with its item scope and a position, and index must lie within
     * items, since items[index] throws otherwise.
     */
    @Composable
    override fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int
    ) {
        val clip = items[index]
        // Selection is tracked by clip id rather than by position, so the highlight stays with the
        // clip if the list order shifts.
        val isSelected = selectedClipIds.value.contains(clip.id)
        val shape = RoundedCornerShape(FluentTheme.dims.controlRadius)
        // A selected row gets the accent colour at 15% alpha as its fill and the full accent as
        // its border, while unselected rows use the neutral surface and panel colours.
        val bgColor =
            if (isSelected) FluentTheme.colors.accent.copy(alpha = 0.15f) else FluentTheme.colors.surfaceBg
        val borderColor =
            if (isSelected) FluentTheme.colors.accent else FluentTheme.colors.panelBorder
        // Keying remember on clip reuses the same action instance across recompositions and
        // rebuilds it only when a different clip object lands at this index.
        val onLongPress = remember(clip) { StartSelectionAction(clip, isSelectionMode, selectedClipIds) }
        // This action also takes isSelected, so isSelected is part of the key; without it, a
        // toggled row would keep an action holding the old selection value.
        val onClick = remember(isSelected, clip) { ToggleSelectionOrOpenAction(isSelected, clip, isSelectionMode, selectedClipIds, activeActionClip) }
        // Modifier order matters: clip comes before background so the fill follows the rounded
        // corners, and padding is applied last so the whole row, including its 12dp inset,
        // responds to taps.
        val itemModifier =
            Modifier
                .fillMaxWidth().clip(shape).background(bgColor)
                .border(1.dp, borderColor, shape)
                .combinedClickable(onLongClick = onLongPress, onClick = onClick)
                .padding(12.dp)

        Row(
            modifier = itemModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox appears only in selection mode and the menu button only outside it, so
            // a row never shows both.
            if (isSelectionMode.value) {
                val onCheckedChange = remember(clip) { SelectionCheckboxAction(clip, selectedClipIds, isSelectionMode) }
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = onCheckedChange,
                    colors = CheckboxDefaults.colors(
                        checkedColor = FluentTheme.colors.accent, 
                        checkmarkColor = Color.White
                    )
                )
                Spacer(modifier = Modifier.width(12.dp))
            }
            // A thumbnail needs both the "image" type and a non-null path. An image clip with a
            // null path falls to the icon branch and shows the Description icon, because its type
            // is not "url".
            if (clip.contentType == "image" && clip.imageDataUrl != null) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.DarkGray),
                    contentAlignment = Alignment.TopStart
                ) {
                    // imageDataUrl is wrapped in a File, so it is treated as a local file path.
                    // Coil loads it asynchronously, and Crop fills the 48dp square.
                    AsyncImage(
                        model = File(clip.imageDataUrl),
                        contentDescription = "Image Clip",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            } else {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(FluentTheme.colors.pageBg),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (clip.contentType == "url") Icons.Outlined.Link else Icons.Outlined.Description,
                        contentDescription = null,
                        tint = FluentTheme.colors.textMuted
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives the text column whatever width remains after the fixed thumbnail
            // and spacers, so a long preview is cut with an ellipsis instead of crowding out the
            // trailing button.
            Column(modifier = Modifier.weight(1f)) {
                // Image clips always show the fixed label instead of their textPreview.
                Text(
                    text = if (clip.contentType == "image") "[Image Clip]" else clip.textPreview,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = FluentTheme.colors.textColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // createdAt is read as epoch milliseconds by Date, and every row formats it
                    // with the same shared timeFormat instance.
                    Text(
                        text = timeFormat.format(Date(clip.createdAt)),
                        fontSize = 12.sp,
                        color = FluentTheme.colors.textMuted
                    )
                    if (clip.isPinned) {
                        Icon(
                            imageVector = Icons.Default.PushPin,
                            contentDescription = "Pinned",
                            modifier = Modifier.size(12.dp),
                            tint = FluentTheme.colors.accent
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(8.dp))

            // The menu action receives activeActionClip, the holder through which the chosen clip
            // is shared outside this row.
            if (!isSelectionMode.value) {
                val onMenuClick = remember(clip) { OpenActionSheetAction(clip, activeActionClip) }
                IconButton(
                    onClick = onMenuClick,
                    content = moreOptionsIcon
                )
            }
        }
    }
}
