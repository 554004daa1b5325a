package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Serbatoio carburante con capacità, livello attuale e soglia di allarme in litri.
 */
@Serializable
data class FuelTankDto(
    val id: String,
    val name: String = "",
    val fuelType: String = "diesel",
    @Serializable(with = FlexDoubleSerializer::class) val capacityLiters: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val currentLiters: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val alertThresholdLiters: Double? = null,
    val active: Boolean = true,
    @Serializable(with = FlexDoubleSerializer::class) val avgCostPerLiter: Double? = null,
    val notes: String? = null,
) {
    /** Percentuale di riempimento (null se capacità non impostata o non positiva). */
    val fillPercent: Int?
        get() {
            val cap = capacityLiters ?: return null
            // Also guards against dividing by zero.
            if (cap <= 0.0) return null
            // A missing level shows as 0%.
            val cur = currentLiters ?: 0.0
            // Clamped before truncation, so overfill reads 100 and 99.9% reads 99; e.g. 37.5 of 50
            // litres gives 75.
            return ((cur / cap) * 100.0).coerceIn(0.0, 100.0).toInt()
        }

    /** True se il livello attuale è pari o inferiore alla soglia di allarme. */
    val isLow: Boolean
        get() {
            val thr = alertThresholdLiters ?: return false
            // A missing level counts as empty, so any threshold of zero or more reports low.
            val cur = currentLiters ?: 0.0
            return cur <= thr
        }
}
