/*
 * Decodable list of GeocodeHit entries; if the results key is absent, the list is empty.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class GeocodeSearchResponse(
    val results: List<GeocodeHit> = emptyList()
)
