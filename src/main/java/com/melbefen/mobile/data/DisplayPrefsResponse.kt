/*
 * Serializable display preferences in which every property has a default, so keys missing from the
 * input decode to null or empty collections.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class DisplayPrefsResponse(
    @Serializable(with = FlexDoubleSerializer::class)
    val fuelPriceEurPerLiter: Double? = null,
    val activityType: String? = null,
    val tripStatusColors: Map<String, String> = emptyMap(),
    val tripStatusHidden: List<String> = emptyList(),
    val whatsappTemplate: String? = null,
)
