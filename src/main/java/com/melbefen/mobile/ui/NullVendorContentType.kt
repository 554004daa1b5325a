/*
 * Supplies a constant null content type for lazy lists.
 */
package com.melbefen.mobile.ui

/**
 * Returns null for every item, whatever value is passed.
 */
object NullVendorContentType : (Any?) -> Any? {
    override operator fun invoke(v: Any?): Any? = null
}
