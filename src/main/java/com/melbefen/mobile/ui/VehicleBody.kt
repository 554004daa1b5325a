package com.melbefen.mobile.ui

import kotlinx.serialization.Serializable

/** Corpo di creazione/modifica di un mezzo, come lo compila VehicleFormScreen. */
@Serializable
data class VehicleBody(
    val plate: String,
    val vehicleType: String,
    val vin: String?,
    val brand: String?,
    val model: String?,
    val year: Int?,
    val status: String,
    val ownership: String,
    val fuelType: String?,
    val capacityKg: Double?,
    val grossWeightKg: Double?,
    val axles: Int?,
    val euroClass: String?,
    val tireBrand: String?,
    val atpCertified: Boolean,
    val adrAuthorized: Boolean,
    val currentKm: Int?,
    val revisionExpiresAt: String?,
    val tachographCheckExpiresAt: String?,
    val atpExpiresAt: String?,
    val adrCertificateExpiresAt: String?,
    val extinguisherExpiresAt: String?,
    val bolloPaidUntil: String?,
    val fuelConsumptionL100km: Double?,
    val costPerKm: Double?,
    val ownerName: String?,
    val notes: String?,
)
