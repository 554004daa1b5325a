package com.melbefen.mobile.ui

/**
 * Maps every item to null: the DDT rows share one content type.
 */
internal object DdtNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
