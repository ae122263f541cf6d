/*
 * A function that ignores its argument and always returns null.
 */
package com.syratec.omniclip.ui

internal object ClipItemNullKey : Function1<Any?, Any?> {
  public override operator fun invoke(e: Any?): Any? = null
}
