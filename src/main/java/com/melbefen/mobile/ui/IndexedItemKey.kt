/*
 * Turns a per-item key function into one that takes a list index.
 */
package com.melbefen.mobile.ui

private fun indexedItemKey(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { key(items[it]) }
