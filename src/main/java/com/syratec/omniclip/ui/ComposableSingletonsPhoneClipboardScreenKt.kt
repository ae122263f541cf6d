/*
 * Holds fixed pieces of the phone-clipboard screen as top-level composable lambdas: icons, the
 * search placeholder, the clear-dialog title and text, and button labels. Because each is a single
 * stored value, every slot that receives one gets the same lambda object on each recomposition
 * instead of a new one. Each lambda reads FluentTheme.colors when it is composed, so tints follow
 * the theme in effect where it is invoked. Lambdas with a RowScope receiver can only be passed to
 * slots that expect row content, such as button bodies.
 */
package com.syratec.omniclip.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syratec.omniclip.ui.theme.FluentTheme

internal val selectAllIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.SelectAll,
        contentDescription = "Select All",
        tint = FluentTheme.colors.textColor
    )
}

internal val deleteSelectedIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Delete Selected",
        tint = FluentTheme.colors.dangerText
    )
}

/**
 * The icon is sized to 20 dp and followed by a 4 dp spacer so that the icon and the danger-colored
 * label sit side by side in the row.
 */
internal val clearAllHistoryButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        imageVector = Icons.Default.DeleteForever,
        contentDescription = "Clear All History",
        modifier = Modifier.size(20.dp),
        tint = FluentTheme.colors.dangerText
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Clear", color = FluentTheme.colors.dangerText)
}

internal val searchFieldPlaceholder: @Composable () -> Unit = { 
    Text(
        text = "Search phone clips...",
        color = FluentTheme.colors.textMuted
    )
}

/**
 * A null content description marks this icon as decorative, so accessibility services skip it.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        tint = FluentTheme.colors.textMuted
    )
}

internal val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Clear",
        tint = FluentTheme.colors.textMuted
    )
}

internal val moreOptionsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "Options",
        tint = FluentTheme.colors.textMuted
    )
}

internal val clearDialogTitle: @Composable () -> Unit = { 
    Text("Clear phone clipboard?") 
}

internal val clearDialogText: @Composable () -> Unit = { 
    Text("This will clear only the phone clipboard history saved inside OmniClip. Desktop clipboard history will not be changed.") 
}

internal val clearButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Clear", color = FluentTheme.colors.dangerText)
}

/**
 * Unlike cancelButtonContent below, this sets no color, so the text takes the content color
 * supplied by the enclosing button.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val cancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("Cancel", color = FluentTheme.colors.textColor)
}
