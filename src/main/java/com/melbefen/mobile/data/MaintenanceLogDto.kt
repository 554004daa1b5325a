package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Singola riga del log manutenzioni.
 *
 * Tutti i campi tranne `id` sono opzionali e i numerici usano i
 * serializer flessibili.
 */
@Serializable
data class MaintenanceLogDto(
    val id: String,
    val interventionDate: String? = null,
    val interventionType: String? = null,
    val description: String? = null,
    @Serializable(with = FlexIntSerializer::class) val mileageKm: Int? = null,
    val workshopVendorId: String? = null,
    val workshopVendorName: String? = null,
    val workshopName: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val cost: Double? = null,
    val invoiceRef: String? = null,
    val nextServiceDate: String? = null,
    @Serializable(with = FlexIntSerializer::class) val nextServiceKm: Int? = null,
    val notes: String? = null,
    val source: String? = null
)
