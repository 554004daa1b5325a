/*
 * Carries one trip record between JSON and Kotlin through kotlinx.serialization, with no logic of
 * its own. Every property except id has a default, so a payload that omits a key decodes to null,
 * or to an empty list for externalLinks. Timestamps and status stay raw strings and are never
 * parsed here. Numeric fields, both addresses and externalLinks go through their named custom
 * serializers instead of the default ones for their declared types.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats id as the only required field: decoding input without an id key
 * throws, while any other missing key falls back to its default. Adding a property without a
 * default makes it required too.
 */
@Serializable
data class TripDto(
    val id: String,
    val tripNumber: String? = null,
    val externalRef: String? = null,
    val clientId: String? = null,
    val vehicleId: String? = null,
    val trailerId: String? = null,
    val primaryDriverId: String? = null,
    val secondDriverId: String? = null,
    val status: String? = null,
    val scheduledPickupAt: String? = null,
    val scheduledDeliveryAt: String? = null,
    val actualPickupAt: String? = null,
    val actualDeliveryAt: String? = null,
    @Serializable(with = NullableAddressSerializer::class) val pickupAddress: AddressLite? = null,
    @Serializable(with = NullableAddressSerializer::class) val deliveryAddress: AddressLite? = null,
    val cargoDescription: String? = null,
    @Serializable(with = FlexIntSerializer::class) val cargoWeightKg: Int? = null,
    @Serializable(with = FlexDoubleSerializer::class) val cargoVolumeM3: Double? = null,
    val cargoPackaging: String? = null,
    val isAdr: Boolean? = null,
    val adrClass: String? = null,
    @Serializable(with = FlexIntSerializer::class) val palletLasciati: Int? = null,
    @Serializable(with = FlexIntSerializer::class) val palletRitirati: Int? = null,
    val pricingType: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val pricingAmount: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val totalInvoice: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val totalDistanceKm: Double? = null,
    @Serializable(with = FlexIntSerializer::class) val totalDurationMinutes: Int? = null,
    val roundTrip: Boolean? = null,
    @Serializable(with = FlexDoubleSerializer::class) val estimatedFuelCostEur: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val estimatedDriverCostEur: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val estimatedTotalCostEur: Double? = null,
    val subcontractorVendorId: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val subcontractorCost: Double? = null,
    val subcontractorInvoiceRef: String? = null,
    val whatsappSentAt: String? = null,
    val notes: String? = null,
    val internalNotes: String? = null,
    @Serializable(with = FlexExternalLinksSerializer::class) val externalLinks: List<ExternalLink> = emptyList(),
    val createdAt: String? = null,
)
