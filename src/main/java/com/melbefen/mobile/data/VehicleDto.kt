/*
 * Describes one vehicle record that kotlinx.serialization decodes, with fields kept close to their
 * serialized form. Expiry and check dates stay as raw strings and are not parsed here. Integer and
 * decimal measures are read through FlexIntSerializer and FlexDoubleSerializer instead of the
 * default number serializers.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails when it is absent. Any other missing key becomes null.
 * Data-class equality compares every field, not just id.
 */
@Serializable
data class VehicleDto(
    val id: String,
    val plate: String? = null,
    val vin: String? = null,
    val brand: String? = null,
    val model: String? = null,
    @Serializable(with = FlexIntSerializer::class)
    val year: Int? = null,
    val vehicleType: String? = null,
    val status: String? = null,
    val ownership: String? = null,
    val ownerName: String? = null,
    val fuelType: String? = null,
    @Serializable(with = FlexIntSerializer::class)
    val currentKm: Int? = null,
    @Serializable(with = FlexIntSerializer::class)
    val capacityKg: Int? = null,
    @Serializable(with = FlexIntSerializer::class)
    val grossWeightKg: Int? = null,
    @Serializable(with = FlexIntSerializer::class)
    val axles: Int? = null,
    val euroClass: String? = null,
    val tireBrand: String? = null,
    val atpCertified: Boolean? = null,
    val adrAuthorized: Boolean? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val fuelConsumptionL100km: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val costPerKm: Double? = null,
    val revisionExpiresAt: String? = null,
    val bolloPaidUntil: String? = null,
    val tachographCheckExpiresAt: String? = null,
    val lastTachographCheckAt: String? = null,
    val atpExpiresAt: String? = null,
    val adrCertificateExpiresAt: String? = null,
    val extinguisherExpiresAt: String? = null,
    val primaryDriverId: String? = null,
    val notes: String? = null,
    val ultimoScaricoTachigrafo: String? = null,
    val gpsActive: Boolean? = null
)
