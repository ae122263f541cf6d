/*
 * Turns a lazy-list index into a content type by applying contentType to items[index].
 */
package com.syratec.omniclip.ui

internal class FilterItemTypeMapper(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
