/*
 * Carries one invoice line for kotlinx.serialization; every field is nullable and defaults to null
 * when missing.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * The three numeric fields are decoded through FlexDoubleSerializer rather than the default Double
 * serializer.
 */
@Serializable
data class InvoiceLineDto(
    val description: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val quantity: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val unitPrice: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val vatRate: Double? = null,
    val vatNature: String? = null,
    val unit: String? = null        // unità di misura
)
