package com.melbefen.mobile.ui

/** Chiave dell'elemento alla posizione indicata. */
class NoleggiScreenItemsKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items, else get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
