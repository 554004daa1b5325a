/*
 * Binds a vendor to its open callback as a no-argument action.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.VendorDto

internal class VendorOpenAction(
    private val onOpen: (VendorDto) -> Unit,
    private val vendor: VendorDto,
) : () -> Unit {
    override fun invoke() = onOpen(vendor)
}
