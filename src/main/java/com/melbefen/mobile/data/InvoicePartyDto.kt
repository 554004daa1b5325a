/*
 * Serializable invoice party record whose fields are all nullable and default to null, so keys
 * missing from the input decode to null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class InvoicePartyDto(
    val legalName: String? = null,
    val vatNumber: String? = null,
    val taxCode: String? = null,
    val sdiCode: String? = null,
    val pec: String? = null,
    @Serializable(with = NullableAddressSerializer::class)
    val address: AddressLite? = null
)
