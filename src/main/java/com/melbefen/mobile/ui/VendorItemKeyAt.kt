package com.melbefen.mobile.ui

import com.melbefen.mobile.data.VendorDto

// Chiave indice->id con snapshot afferrato.
class VendorItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<VendorDto>,
) : (Int) -> Any? {
    /**
     * The index must be within the captured list, or the lookup throws.
     */
    override operator fun invoke(i: Int): Any? = key(items[i])
}
