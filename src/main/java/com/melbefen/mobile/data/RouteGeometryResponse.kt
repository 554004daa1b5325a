/*
 * Decoded route line with distance and duration; each field defaults to null, and the numbers go
 * through flexible serializers.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteGeometryResponse(
    val geometry: GeoLineString? = null,
    val distanceKm: @Serializable(with = FlexDoubleSerializer::class) Double? = null,
    val durationMinutes: @Serializable(with = FlexIntSerializer::class) Int? = null,
)
