/*
 * Carries one excise declaration record as a serializable data class, pairing the declarer's
 * identity, address and totals with a list of fuel card import ids.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Decoding needs only id; any other missing key falls back to null, or to an empty list for
 * fuelCardImportIds, and both amount fields decode through FlexDoubleSerializer.
 */
@Serializable
data class AcciseDeclarationDto(
    val id: String,
    val declarationNumber: String? = null,
    val trimester: String? = null,
    val status: String? = null,
    val declarerLegalName: String? = null,
    val declarerVatNumber: String? = null,
    val declarerTaxCode: String? = null,
    val declarerAddress: AcciseAddress? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val totalLiters: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val totalRebateAmountEur: Double? = null,
    val admReferenceNumber: String? = null,
    val rejectionReason: String? = null,
    val notes: String? = null,
    val declarationDate: String? = null,
    val createdAt: String? = null,
    val fuelCardImportIds: List<String> = emptyList()
)
