package com.melbefen.mobile.ui

import com.melbefen.mobile.data.VendorDto

// Tipo di contenuto per indice, su uno snapshot della lista.
class VendorItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<VendorDto>,
) : (Int) -> Any? {
    /**
     * The index must be within the captured list, or the lookup throws.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
