/*
 * Turns a per-item key function into an index-based one: index i yields key(items[i]).
 */
package com.melbefen.mobile.ui

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
