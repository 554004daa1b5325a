/*
 * Returns a trip's waypoints from repo, and any exception reaches the caller.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.WaypointDto

suspend fun AppViewModel.loadWaypoints(tripId: String): List<WaypointDto> =
    repo.waypoints(tripId)
