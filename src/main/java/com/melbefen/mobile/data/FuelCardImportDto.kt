package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Riepilogo di un file di movimenti carte carburante importato.
 */
@Serializable
data class FuelCardImportDto(
    val id: String,
    val trimester: String? = null,
    val fileName: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val totalLiters: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val totalAmountEur: Double? = null,
    @Serializable(with = FlexIntSerializer::class) val numMovements: Int? = null,
    @Serializable(with = FlexIntSerializer::class) val numVehiclesInvolved: Int? = null,
    val status: String? = null,
    val periodStart: String? = null,
    val periodEnd: String? = null,
    val importDate: String? = null,
    val createdAt: String? = null,
)
