package com.melbefen.mobile.ui

/**
 * Gives every item the same content type, null, whatever its value.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
