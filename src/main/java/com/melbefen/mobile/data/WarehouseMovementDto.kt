/*
 * Carries one warehouse movement record for kotlinx.serialization; dates stay as raw strings,
 * unparsed.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; missing fields decode to null, and quantity is decoded through
 * FlexDoubleSerializer.
 */
@Serializable
data class WarehouseMovementDto(
    val id: String,
    val type: String? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val quantity: Double? = null,
    val movementDate: String? = null,
    val vehicleId: String? = null,
    val vehiclePlate: String? = null,
    val tripId: String? = null,
    val tripNumber: String? = null,
    val reason: String? = null,
    val notes: String? = null,
    val createdAt: String? = null
)
