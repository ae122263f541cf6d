/*
 * Long-press handler that writes two shared states: first the mode flag, then a one-element id
 * set.
 */
package com.syratec.omniclip.ui

import androidx.compose.runtime.MutableState
import com.syratec.omniclip.data.MobileClipEntity

// Long press: enters selection mode with only this clip selected.
internal class StartSelectionAction(
    private val clip: MobileClipEntity,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedClipIdsState: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        // When selection mode is already on, this does nothing, so an existing selection such as
        // {2, 7} is kept.
        if (!isSelectionModeState.value) {
            isSelectionModeState.value = true
            selectedClipIdsState.value = setOf(clip.id)
        }
    }
}
