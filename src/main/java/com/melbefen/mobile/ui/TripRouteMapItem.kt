package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.WaypointDto
import kotlinx.coroutines.CoroutineScope

/** Lazy list item that shows the waypoints summary inside an [AppCard]. */
fun LazyListScope.waypointsItem(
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
    // The whole waypoints summary is a single lazy item, so every waypoint row is composed
    // together and none is created lazily on scroll.
    item {
        // The card content is a composable object that receives the state holders, so the rows can
        // update busy and infoMessage themselves.
        AppCard {
            TripDetailScreenContent(
                waypoints, locatedCount, canWrite, scope, vm, tripId, detail, busy, infoMessage,
            )
        }
    }
}
