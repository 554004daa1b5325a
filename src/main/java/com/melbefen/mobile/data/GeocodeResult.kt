/*
 * Resolved location whose coordinates, unlike GeocodeHit's, can never be null; the display name is
 * optional.
 */
package com.melbefen.mobile.data

data class GeocodeResult(
    val lat: Double,
    val lng: Double,
    val displayName: String? = null,
)
