/*
 * Suspend function object that hides the held bottom sheet; invoking it suspends until hide()
 * returns.
 */
package com.syratec.omniclip.ui

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

internal class HideSheetAfterSaveOffline(private val sheetState: SheetState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sheetState.hide()
    }
}
