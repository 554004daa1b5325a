/*
 * Describes a waypoint draft whose fields are mostly nullable, so a partially filled entry can
 * exist.
 */
package com.melbefen.mobile.ui

import java.time.LocalDateTime

/**
 * Edits go through copy(), since every property is a val.
 */
data class DraftWaypoint(
    val serverId: String? = null,
    val waypointType: String = "client_visit",
    val label: String = "",
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val plannedArrival: LocalDateTime? = null,
    val plannedDeparture: LocalDateTime? = null,
    val minStopMinutes: Int? = null,
    val trailerPlate: String? = null,
    val notes: String? = null,
)
