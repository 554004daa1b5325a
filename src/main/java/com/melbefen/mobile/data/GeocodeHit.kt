/*
 * Serializable geocoding hit whose fields all have defaults, so entries that lack keys still
 * decode, with coordinates left null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class GeocodeHit(
    val label: String = "",
    @Serializable(with = FlexDoubleSerializer::class) val lat: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val lng: Double? = null,
    val type: String? = null
)
