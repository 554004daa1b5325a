/*
 * Holds one mandate record decoded by kotlinx.serialization; only id is required, while the stops
 * and price go through their own serializers.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Input lacking any field except id still decodes, taking that field's default: null, or false for
 * signed.
 */
@Serializable
data class MandateDto(
    val id: String,
    val number: String? = null,
    val mandateDate: String? = null,
    val vendorId: String? = null,
    val clientId: String? = null,
    val tripId: String? = null,
    @Serializable(with = NullableStopSerializer::class) val loading: MandateStop? = null,
    @Serializable(with = NullableStopSerializer::class) val unloading: MandateStop? = null,
    @Serializable(with = FlexDoubleSerializer::class) val price: Double? = null,
    val priceNote: String? = null,
    val generalNotes: String? = null,
    val clauses: String? = null,
    val signed: Boolean = false,
    val createdAt: String? = null,
)
