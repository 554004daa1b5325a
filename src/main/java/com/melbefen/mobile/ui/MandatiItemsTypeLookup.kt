/*
 * Turns a list position into its item's content type, which may be null.
 */
package com.melbefen.mobile.ui

internal class MandatiItemsTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
