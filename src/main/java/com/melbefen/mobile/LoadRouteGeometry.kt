/*
 * Returns the trip's route geometry, or null if the fetch throws for any reason.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.RouteGeometryResponse

suspend fun AppViewModel.loadRouteGeometry(tripId: String): RouteGeometryResponse? {
    return runCatching { repo.routeGeometry(tripId) }.getOrNull()
}
