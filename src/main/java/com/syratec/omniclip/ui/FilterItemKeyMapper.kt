/*
 * Turns a lazy-list index into a key by applying key to items[index].
 */
package com.syratec.omniclip.ui

internal class FilterItemKeyMapper(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key(items[index])
}
