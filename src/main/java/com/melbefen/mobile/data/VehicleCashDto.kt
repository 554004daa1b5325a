/*
 * Holds one vehicle cash movement as a kotlinx-serialized record, with amount decoded through
 * FlexDoubleSerializer.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails without it, while any other missing key becomes null.
 */
@Serializable
data class VehicleCashDto(
    val id: String,
    val movementDate: String? = null,
    val type: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val amount: Double? = null,
    val description: String? = null,
    val vehicleExpenseKind: String? = null,
    val source: String? = null,
    val tripNumber: String? = null,
    val deletedAt: String? = null,
)
