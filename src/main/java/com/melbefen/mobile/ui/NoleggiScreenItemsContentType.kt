package com.melbefen.mobile.ui

/** Tipo di contenuto dell'elemento alla posizione indicata. */
class NoleggiScreenItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items, else get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
