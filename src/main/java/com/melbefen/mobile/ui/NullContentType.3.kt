package com.melbefen.mobile.ui

/**
 * Returns null for every item, so all items share one content type.
 */
private val NullContentType: (Any?) -> Nothing? = { null }
