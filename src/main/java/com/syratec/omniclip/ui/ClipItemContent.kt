/*
 * Builds one clip row for a lazy list by index and routes taps: locked clips show a toast,
 * offline-filtered taps select the matching offline entity by id, and all others ask the view
 * model for details.
 */
package com.syratec.omniclip.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.syratec.omniclip.data.OfflineClipEntity
import com.syratec.omniclip.data.SyncClipSummary

internal class ClipItemContent(
  private val items: List<SyncClipSummary>,
  private val pinnedIds: Set<Int>,
  private val context: Context,
  private val activeFilter: State<String>,
  private val offlineClips: State<List<OfflineClipEntity>>,
  private val viewModel: SyncViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must be within items, or indexing throws.
    val item: SyncClipSummary = items[index]
    ClipRowItem(
      item = item,
      isPinned = pinnedIds.contains(item.id),
      onClick = {
        if (item.isLocked) {
          Toast.makeText(context, "Locked Clip: Unlock on desktop to view", Toast.LENGTH_LONG).show()
        } else {
          if (activeFilter.value != "offline") {
            viewModel.requestDetail(item.id)
          } else {
            var selected: OfflineClipEntity? = null
            for (element in offlineClips.value) {
              // Keeps the first id match, so duplicates resolve to the earliest entity; with no
              // match, the tap does nothing.
              if (selected == null && element.id == item.id) {
                selected = element
              }
            }
            if (selected != null) {
              viewModel.selectOfflineItem(selected)
            }
          }
        }
      },
    )
  }
}
