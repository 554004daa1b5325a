/*
 * Decodes a waypoint save result; an absent waypoint stays null and success defaults to false.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class WaypointSaveResponse(
    val success: Boolean = false,
    val waypoint: WaypointDto? = null,
)
