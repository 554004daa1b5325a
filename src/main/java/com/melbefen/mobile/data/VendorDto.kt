/*
 * Holds a vendor record decoded with kotlinx.serialization, where every field except id may be
 * absent, and derives a display label from its names.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class VendorDto(
    val id: String,
    val name: String? = null,
    val legalName: String? = null,
    val vendorType: String? = null,
    val vatNumber: String? = null,
    val taxCode: String? = null,
    val pec: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val isCarrier: Boolean? = null,
    val isPreferred: Boolean? = null,
    val notes: String? = null,
    @Serializable(NullableAddressSerializer::class)
    val address: AddressLite? = null
) {
    val displayLabel: String
        get() {
            val n = name?.takeIf { it.isNotBlank() }
            if (n != null) return n
            // A blank name falls back to legalName, which is used even when blank; with name "  "
            // and legalName null, the label is the dash.
            return legalName ?: "—"
        }
}
