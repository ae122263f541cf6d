/*
 * Reads the mode flag when tapped, but chooses between adding and removing from the isSelected
 * value captured at construction.
 */
package com.syratec.omniclip.ui

import androidx.compose.runtime.MutableState
import com.syratec.omniclip.data.MobileClipEntity

// Tap: toggles the clip while selecting, otherwise opens its action sheet.
internal class ToggleSelectionOrOpenAction(
    private val isSelected: Boolean,
    private val clip: MobileClipEntity,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedClipIdsState: MutableState<Set<Int>>,
    private val activeActionClipState: MutableState<MobileClipEntity?>
) : () -> Unit {
    override fun invoke() {
        if (isSelectionModeState.value) {
            val selectedIds = selectedClipIdsState.value
            // isSelected is fixed when the object is built, so it decides the direction even if
            // the set has changed since then; for example, isSelected true with set {4} and clip 4
            // gives {}.
            selectedClipIdsState.value = if (isSelected) selectedIds - clip.id else selectedIds + clip.id
            if (selectedClipIdsState.value.isEmpty()) {
                // Emptying the set, as in {4} to {}, also turns selection mode off.
                isSelectionModeState.value = false
            }
        } else {
            // Outside selection mode, the selected-id set is left untouched.
            activeActionClipState.value = clip
        }
    }
}
