/*
 * Renders one filter chip by index from pairs whose first value is the filter id and second the
 * shown label. A chip is selected when its id equals the active filter, which switches the
 * background and border to the accent color and the text to white; a tap passes the id to
 * setFilter.
 */
package com.syratec.omniclip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syratec.omniclip.ui.theme.FluentTheme

internal class FilterItemContent(
  private val items: List<Pair<String, String>>,
  private val viewModel: SyncViewModel,
  private val activeFilter: State<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val f: Pair<String, String> = items[index]
    // Reading activeFilter.value during composition subscribes this chip to the state, so a filter
    // change recomposes it with the new selection.
    val isSelected: Boolean = activeFilter.value == f.first
    // Padding comes after clickable in the chain, so the padded area around the label is also
    // tappable.
    Box(
      modifier = Modifier
        .clip(CircleShape)
        .background(color = if (isSelected) FluentTheme.colors.accent else FluentTheme.colors.surfaceBg)
        .border(
          width = 1.dp,
          color = if (isSelected) FluentTheme.colors.accent else FluentTheme.colors.panelBorder,
          shape = CircleShape,
        )
        .clickable(onClick = { viewModel.setFilter(f.first) })
        .padding(horizontal = 16.dp, vertical = 6.dp),
      contentAlignment = Alignment.TopStart,
    ) {
      Text(
        text = f.second,
        color = if (isSelected) Color.White else FluentTheme.colors.textColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
      )
    }
  }
}
