/*
 * Turns a per-item content-type function into an index lookup over items; bad indexes throw.
 */
package com.melbefen.mobile.ui

private fun contentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { contentType(items[it]) }
