/*
 * Passes repo's vendor list straight through, so any exception reaches the caller.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.ListResponse
import com.melbefen.mobile.data.VendorDto

suspend fun AppViewModel.loadVendors(): ListResponse<VendorDto> {
    return repo.vendors()
}
