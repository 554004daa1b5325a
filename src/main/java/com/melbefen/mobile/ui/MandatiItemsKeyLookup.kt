/*
 * Turns a list position into its item's key; out-of-range indexes throw.
 */
package com.melbefen.mobile.ui

internal class MandatiItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
