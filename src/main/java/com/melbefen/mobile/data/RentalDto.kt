/*
 * Holds one rental record for kotlinx serialization, covering the booking, pickup and return
 * readings, pricing and deposit. The kilometre and fuel readings and the money amounts are decoded
 * through FlexIntSerializer and FlexDoubleSerializer instead of the default number handling.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so input without an id fails to decode. Any other absent key decodes to
 * null, false, "prenotato" for status or "none" for depositStatus.
 */
@Serializable
data class RentalDto(
    val id: String,
    val contractNumber: String? = null,
    val status: String = "prenotato",
    val contractSigned: Boolean = false,
    val clientId: String? = null,
    val driverName: String? = null,
    val driverPhone: String? = null,
    val driverLicenseNumber: String? = null,
    val driverLicenseExpiresAt: String? = null,
    val vehicleId: String? = null,
    val pickupAt: String? = null,
    @Serializable(with = FlexIntSerializer::class) val kmOut: Int? = null,
    @Serializable(with = FlexIntSerializer::class) val fuelOutPercent: Int? = null,
    val damagesOut: String? = null,
    val returnDueAt: String? = null,
    val returnedAt: String? = null,
    @Serializable(with = FlexIntSerializer::class) val kmIn: Int? = null,
    @Serializable(with = FlexIntSerializer::class) val fuelInPercent: Int? = null,
    val damagesIn: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val dailyRate: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val totalAmount: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val depositAmount: Double? = null,
    val depositStatus: String = "none",
    val notes: String? = null,
    val createdAt: String? = null,
)
