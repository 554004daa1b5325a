/*
 * Holds one route stop for kotlinx.serialization: its id and order, place and coordinates, planned
 * and actual times kept as plain strings, and distance, duration and passenger counts for the leg
 * from the previous stop.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only id is required in the input; any other absent key takes its default, so sequence becomes 0
 * and every other field null. The coordinate, minute, distance and passenger fields are decoded by
 * the serializers named on them, not the built-in number ones.
 */
@Serializable
data class WaypointDto(
    val id: String,
    val sequence: Int = 0,
    val waypointType: String? = null,
    val label: String? = null,
    val address: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val lat: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val lng: Double? = null,
    val plannedArrival: String? = null,
    val plannedDeparture: String? = null,
    val actualArrival: String? = null,
    val actualDeparture: String? = null,
    @Serializable(with = FlexIntSerializer::class) val minStopMinutes: Int? = null,
    val notes: String? = null,
    val trailerPlate: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val distanceFromPreviousKm: Double? = null,
    @Serializable(with = FlexIntSerializer::class) val durationFromPreviousMinutes: Int? = null,
    @Serializable(with = FlexIntSerializer::class) val passengersIn: Int? = null,
    @Serializable(with = FlexIntSerializer::class) val passengersOut: Int? = null,
)
