/*
 * Renders the trip map, the hints and the route computation action as one column. The computed
 * route is drawn, and counts as present, only when the loaded detail's tripId equals tripId, so a
 * detail still holding another trip shows the waypoints alone. locatedCount picks what appears
 * below the map: zero gives the add-address instruction, two or more without a route gives the
 * approximate-track hint, and exactly one gives neither a hint nor the action. The action receives
 * the busy and info-message holders themselves, and this column reads busy back to switch the
 * button's label, spinner and enabled state.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.WaypointDto
import com.melbefen.mobile.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope

/**
 * Route and map section of the trip detail screen: map with the waypoints, the computed
 * route when it belongs to this trip, hints and the "compute route" action.
 */
@Composable
internal fun TripRouteMapSection(
    waypoints: List<WaypointDto>,
    locatedCount: Int,
    canWrite: Boolean,
    scope: CoroutineScope,
    vm: AppViewModel,
    tripId: String,
    detailState: State<AppViewModel.TripDetail?>,
    busyState: MutableState<Boolean>,
    infoMessageState: MutableState<String?>,
) {
    // Reading through delegates makes this composable recompose when the detail or busy flag
    // changes.
    val detail by detailState
    // busy is only read here for display and for enabling the click, while runAction gets
    // busyState itself rather than this snapshot.
    val busy by busyState

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Percorso e mappa")
        // Only show the computed route when it refers to the trip on screen
        TripMapView(
            waypoints,
            detail?.takeIf { it.tripId == tripId }?.routePoints,
            Modifier.border(1.dp, Brand.Line, RoundedCornerShape(16.dp)),
        )
        // Unlike the route, the spinner is not limited to the trip on screen: any non-null detail
        // with loading set to true shows it, and a null detail shows nothing.
        if (detail?.loading == true) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Brand.Navy,
                )
            }
        }
        // Takes priority over the route hint, so with no located waypoint only this instruction is
        // shown.
        if (locatedCount == 0) {
            Text(
                "Nessuna tappa con posizione: aggiungi le tappe scegliendo l'indirizzo dai suggerimenti per vederle sulla mappa.",
                color = Brand.Subtle,
                fontSize = 12.sp,
            )
        } else if (detail?.takeIf { it.tripId == tripId }?.routePoints == null && locatedCount >= 2) {
            // Shown only with at least two located waypoints and no route for this trip. A detail
            // loaded for a different trip counts as no route, so the hint still appears.
            Text(
                "Tracciato indicativo: calcola il percorso per vederlo su strada.",
                color = Brand.Subtle,
                fontSize = 12.sp,
            )
        }
        // The action needs write permission and at least two waypoints with a position, the same
        // threshold as the route hint.
        if (canWrite && locatedCount >= 2) {
            // Keyed on scope, vm and tripId so the callback is rebuilt when the trip changes and
            // never computes the route of a previously shown trip.
            val onCompute = remember(scope, vm, tripId) {
                {
                    // calculateTripRoute(vm, tripId, infoMessageState) builds a function, and the
                    // trailing () calls it at once inside the block handed to runAction.
                    runAction(scope, busyState, infoMessageState) {
                        // The value returned by calculateRoute is shown to the user as the info
                        // message.
                        calculateTripRoute(vm, tripId, infoMessageState)()
                    }
                }
            }
            // The click is disabled while busy, so repeated taps cannot start a second computation
            // before the first ends.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brand.Navy.copy(alpha = 0.06f))
                    .clickableText(!busy, onCompute)
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner and its 8dp gap are added ahead of the label only while busy, so the
                // centred content grows and the label moves during a computation.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = Brand.Navy,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // The label switches back to the action text as soon as busy turns false.
                Text(
                    if (busy) "Calcolo\u2026" else "Calcola percorso e costi",
                    color = Brand.Navy,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
