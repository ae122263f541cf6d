package com.syratec.omniclip.ui

// Default per-item value for lazy list items: always null.
object NullItemKey : (Any?) -> Any? {
    /**
     * Null for every item, so no item gets a distinct value.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
