/*
 * Holds the decoded result of a route calculation: distance, duration, fuel and cost figures, or
 * an error message.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload missing any of these keys still decodes; the numeric
 * fields are read with the Flex serializers instead of the default ones.
 */
@Serializable
data class CalcRouteResponse(
    @Serializable(with = FlexDoubleSerializer::class) val distanceKm: Double? = null,
    @Serializable(with = FlexIntSerializer::class) val durationMinutes: Int? = null,
    @Serializable(with = FlexDoubleSerializer::class) val fuelLiters: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val fuelCostEur: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val driverCostEur: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val totalCostEur: Double? = null,
    val error: String? = null,
)
