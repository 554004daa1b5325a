/*
 * Maps a list index to its item's content type; index 2 gives contentType(items[2]).
 */
package com.melbefen.mobile.ui

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
