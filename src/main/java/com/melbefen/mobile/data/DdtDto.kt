package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** DDT visto dall'app. */
@Serializable
data class DdtDto(
    val id: String,
    val ddtNumber: String? = null,
    val ddtDate: String? = null,
    val status: String? = null,
    val tripId: String? = null,
    val clientId: String? = null,
    val vehicleId: String? = null,
    val driverId: String? = null,
    val senderName: String? = null,
    @Serializable(with = NullableAddressSerializer::class)
    val senderAddress: AddressLite? = null,
    val senderVat: String? = null,
    val senderTaxCode: String? = null,
    val recipientName: String? = null,
    @Serializable(with = NullableAddressSerializer::class)
    val recipientAddress: AddressLite? = null,
    val recipientVat: String? = null,
    val recipientTaxCode: String? = null,
    val destinationName: String? = null,
    @Serializable(with = NullableAddressSerializer::class)
    val destinationAddress: AddressLite? = null,
    val carrierName: String? = null,
    val carrierVat: String? = null,
    @Serializable(with = NullableAddressSerializer::class)
    val carrierAddress: AddressLite? = null,
    val transportReason: String? = null,
    val aspectAppearance: String? = null,
    val transportBy: String? = null,
    val portType: String? = null,
    @Serializable(with = FlexIntSerializer::class)
    val numPackages: Int? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val totalWeightKg: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val totalVolumeM3: Double? = null,
    val pickupAt: String? = null,
    val deliveryAt: String? = null,
    @Serializable(with = FlexDdtItemsSerializer::class)
    val items: List<DdtItemDto> = emptyList(),
    val notes: String? = null,
    val unloadedAt: String? = null,
    val unloadNote: String? = null,
    val unloadPhotoUrl: String? = null,
    val createdAt: String? = null,
)
