package com.melbefen.mobile.ui

/** Default content type for list items: always null. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(it: Any?): Any? = null
}
