/*
 * Handles a checkbox change by building a new id set instead of mutating the old one, so the state
 * holder receives a new value.
 */
package com.syratec.omniclip.ui

import androidx.compose.runtime.MutableState
import com.syratec.omniclip.data.MobileClipEntity

// Checkbox change; leaves selection mode once nothing is selected.
internal class SelectionCheckboxAction(
    private val clip: MobileClipEntity,
    private val selectedClipIdsState: MutableState<Set<Int>>,
    private val isSelectionModeState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        val selectedIds = selectedClipIdsState.value
        // Adding an id that is already present, or removing an absent one, leaves the set
        // unchanged; for example, {3} minus 5 stays {3}.
        selectedClipIdsState.value = if (selected) selectedIds + clip.id else selectedIds - clip.id
        if (selectedClipIdsState.value.isEmpty()) {
            isSelectionModeState.value = false
        }
    }
}
