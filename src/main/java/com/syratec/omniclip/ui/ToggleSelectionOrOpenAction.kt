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
        if (isSelectionModeState.component1()) {
            val state = selectedClipIdsState.component1()
            // The direction comes from isSelected as captured at construction, not from the
            // current set.
            selectedClipIdsState.component2().invoke(if (isSelected) state - clip.id else state + clip.id)
            // Reads the state back after the write, so deselecting the last clip leaves selection
            // mode.
            if (selectedClipIdsState.component1().isEmpty()) {
                isSelectionModeState.component2().invoke(false)
            }
        } else {
            activeActionClipState.component2().invoke(clip)
        }
    }
}
