/*
 * Serializable wrapper for a waypoint list; a missing list decodes as empty.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class WaypointsResponse(
    val waypoints: List<WaypointDto> = emptyList()
)
