/*
 * Click callback that writes its clip into the shared state holder, making that clip the active
 * one.
 */
package com.syratec.omniclip.ui

import androidx.compose.runtime.MutableState
import com.syratec.omniclip.data.MobileClipEntity

internal class OpenActionSheetAction(
    private val clip: MobileClipEntity,
    private val activeActionClipState: MutableState<MobileClipEntity?>
) : () -> Unit {
    override fun invoke() {
        activeActionClipState.value = clip
    }
}
