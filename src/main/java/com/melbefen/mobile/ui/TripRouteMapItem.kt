/*
 * Puts the trip's route and map section into a lazy list as one item inside an AppCard and passes
 * every argument on unchanged to TripRouteMapSection. The caller keeps ownership of the detail,
 * busy and infoMessage state holders.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.WaypointDto
import kotlinx.coroutines.CoroutineScope

/** Lazy list item that shows the route and map section inside an [AppCard]. */
fun LazyListScope.tripRouteMapItem(
    waypoints: List<WaypointDto>,
    vm: AppViewModel,
    canWrite: Boolean,
    tripId: String,
    detail: State<AppViewModel.TripDetail?>,
    busy: MutableState<Boolean>,
    infoMessage: MutableState<String?>,
    locatedCount: Int,
    scope: CoroutineScope,
) {
    // The whole route and map section is a single lazy item, so it is composed as one piece and
    // nothing in it is created lazily on scroll.
    item {
        // The section receives the state holders, so its route action can update busy and
        // infoMessage itself.
        AppCard {
            // Arguments are passed by position, and the section declares its parameters in a
            // different order from this function, so a change to either signature must be mirrored
            // here.
            TripRouteMapSection(
                waypoints, locatedCount, canWrite, scope, vm, tripId, detail, busy, infoMessage,
            )
        }
    }
}
