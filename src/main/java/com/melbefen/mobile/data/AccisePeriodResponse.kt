/*
 * Models a decoded period response: its date strings, vehicle entries, fuel card imports, totals
 * and an optional existing declaration.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as null or an empty list;
 * totals and the movement count use the Flex serializers instead of the standard number decoders.
 */
@Serializable
data class AccisePeriodResponse(
    val period: String? = null,
    val periodStart: String? = null,
    val periodEnd: String? = null,
    val deadline: String? = null,
    val vehicles: List<AccisePeriodVehicle> = emptyList(),
    @Serializable(with = FlexDoubleSerializer::class) val totalLiters: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val totalRebateAmount: Double? = null,
    @Serializable(with = FlexIntSerializer::class) val numMovements: Int? = null,
    val fuelCardImports: List<FuelCardImportDto> = emptyList(),
    val existingDeclaration: AcciseExistingDeclaration? = null
)
