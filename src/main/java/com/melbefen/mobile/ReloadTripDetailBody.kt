/*
 * Loads one trip's waypoints, all DDTs and its route geometry at once, then writes a finished
 * TripDetail into the model with loading off. Points with fewer than two numbers are skipped, a
 * route with fewer than two points stays null, and only DDTs of this trip are kept.
 */
package com.melbefen.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.reloadTripDetailBody(model: AppViewModel, tripId: String) {
    val wps = async { model.loadWaypoints(tripId) }
    val ddts = async { model.loadAllDdts() }
    val geo = async { model.loadRouteGeometry(tripId) }
    val waypointList = wps.await()
    // Coordinate GeoJSON [lon, lat] convertite in coppie (lat, lon); servono almeno due punti
    val polyline = geo.await()
        ?.geometry
        ?.coordinates
        ?.mapNotNull { p -> if (p.size < 2) null else p[1] to p[0] }
        ?.takeIf { it.size >= 2 }
    model.tripDetail.value = AppViewModel.TripDetail(
        tripId,
        waypointList,
        polyline,
        ddts.await().filter { it.ddt.tripId == tripId },
        false,
    )
}
