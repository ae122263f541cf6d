/*
 * Maps an index to key(items[index]); an out-of-range index throws from List.get.
 */
package com.syratec.omniclip.ui

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
