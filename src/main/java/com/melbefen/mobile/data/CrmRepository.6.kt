package com.melbefen.mobile.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Trip and waypoint requests: each goes through call() and returns the parsed body.
class CrmRepository {

    // An empty body yields a default response.
    suspend fun patchTrip(id: String, payload: JsonObject): TripSaveResponse =
        call { api.patchTrip(id, payload) }.body() ?: TripSaveResponse()

    suspend fun deleteTrip(id: String) {
        // The response is discarded.
        call { api.deleteTrip(id) }
    }

    suspend fun setTripStatus(id: String, status: String) {
        // The status goes out as a one-field JSON object, {"status": status}.
        call { api.setTripStatus(id, buildJsonObject { put("status", status) }) }
    }

    /**
     * A missing body or a missing waypoints field both give an empty list, so callers cannot tell
     * them apart.
     */
    suspend fun waypoints(tripId: String): List<WaypointDto> =
        call { api.listWaypoints(tripId) }.body()?.waypoints ?: emptyList()

    /**
     * Null when the body or its waypoint field is absent.
     */
    suspend fun createWaypoint(tripId: String, payload: JsonObject): WaypointDto? =
        call { api.createWaypoint(tripId, payload) }.body()?.waypoint

    suspend fun patchWaypoint(tripId: String, wid: String, payload: JsonObject): WaypointDto? =
        call { api.patchWaypoint(tripId, wid, payload) }.body()?.waypoint

    suspend fun deleteWaypoint(tripId: String, wid: String) {
        call { api.deleteWaypoint(tripId, wid) }
    }
}
