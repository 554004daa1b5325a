package com.melbefen.mobile.ui

/** Tipo di contenuto predefinito per gli elementi della lista: sempre null. */
object NoleggiScreenItemsDefaultContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument; every item maps to null.
     */
    override fun invoke(it: Any?): Any? = null
}
