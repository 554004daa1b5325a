/*
 * Describes one fuel tank movement as it is decoded from serialized data, with its amount and
 * balance fields read through FlexDoubleSerializer.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so it is the one key the input must carry; any other missing key decodes
 * to null, or to false for linkedToCash.
 */
@Serializable
data class FuelTankMovementDto(
    val id: String,
    val movementType: String? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val liters: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val pricePerLiter: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val amountEur: Double? = null,
    val movementDate: String? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val balanceAfter: Double? = null,
    val notes: String? = null,
    val vehiclePlate: String? = null,
    val driverName: String? = null,
    val linkedToCash: Boolean = false
)
