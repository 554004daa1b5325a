/*
 * Holds summary counts and totals for tank movements; counts absent from input decode as zero,
 * totals as null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * The three totals are read through FlexDoubleSerializer rather than the default Double
 * serializer.
 */
@Serializable
data class FuelTankReport(
    val fillsCount: Int = 0, val withdrawalsCount: Int = 0, val adjustsCount: Int = 0,
    @Serializable(FlexDoubleSerializer::class) val totalIn: Double? = null,
    @Serializable(FlexDoubleSerializer::class) val totalOut: Double? = null,
    @Serializable(FlexDoubleSerializer::class) val totalFillCost: Double? = null,
    val movementsCount: Int = 0
)
