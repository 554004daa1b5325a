package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** GeoJSON LineString: coordinate [lon, lat]. */
@Serializable
data class GeoLineString(val type: String? = null, val coordinates: List<List<Double>>? = null)
