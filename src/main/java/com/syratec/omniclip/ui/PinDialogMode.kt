/*
 * Four singleton cases, so a when over PinDialogMode needs no else branch.
 */
package com.syratec.omniclip.ui

sealed interface PinDialogMode {
    object SetNew : PinDialogMode
    object ChangeVerifyCurrent : PinDialogMode
    object ChangeSetNew : PinDialogMode
    object DisableVerify : PinDialogMode
}
