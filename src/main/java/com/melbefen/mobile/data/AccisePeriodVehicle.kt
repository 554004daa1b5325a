package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Dettaglio accisa per singolo veicolo all'interno di un periodo. */
@Serializable
data class AccisePeriodVehicle(
    val plate: String? = null,
    val vehicleId: String? = null,
    val euroClass: String? = null,
    @Serializable(with = FlexIntSerializer::class) val mttKg: Int? = null,
    @Serializable(with = FlexDoubleSerializer::class) val liters: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val eligibleLiters: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val ineligibleLiters: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val rebatePercentage: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val rebateAmountEur: Double? = null,
    val ineligibilityReason: String? = null
)
