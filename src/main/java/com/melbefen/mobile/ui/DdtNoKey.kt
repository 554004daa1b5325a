package com.melbefen.mobile.ui

/**
 * Maps every item to null; its nullable result cannot serve as DdtItemKey's key.
 */
internal object DdtNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
