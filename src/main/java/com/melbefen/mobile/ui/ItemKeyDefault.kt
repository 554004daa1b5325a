/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.melbefen.mobile.ui

internal object ItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
