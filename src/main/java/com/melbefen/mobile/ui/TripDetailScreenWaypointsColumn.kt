/*
 * Renders a trip's waypoints as a vertical list under a section header and wires each row to
 * actions. Edit, delete and add only write the shared MutableState holders, which the caller owns
 * and acts on. Marking and moving go through runAction with the busy and infoMessage states. A
 * move swaps sequence values with the neighbouring row using two updateWaypoint calls.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.WaypointDto
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Waypoint list card content, composed by invoking an instance. */
internal class TripDetailScreenWaypointsColumn(
    private val waypoints: List<WaypointDto>,
    private val canWrite: Boolean,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val tripId: String,
    private val busy: MutableState<Boolean>,
    private val infoMessage: MutableState<String?>,
    private val editWaypoint: MutableState<WaypointDto?>,
    private val confirmDeleteWp: MutableState<WaypointDto?>,
    private val showNewWaypoint: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SectionHeader("Tappe")
            // An empty list shows only this placeholder, but the header still appears and the add
            // button still appears when canWrite is true.
            if (waypoints.isEmpty())
                Text("Nessuna tappa per questo viaggio.", color = Brand.subtle, fontSize = 15.sp)
            // The index is the position in the list, not the sequence field, and it drives both
            // the first/last flags and the neighbour lookup.
            waypoints.forEachIndexed { index, dto ->
                val onMark = remember(vm, tripId, scope, dto) {
                    { arrival: Boolean -> markWaypoint(vm, tripId, scope, busy, infoMessage, dto, arrival) }
                }
                // Edit and delete only record the chosen waypoint in the caller's state and start
                // no request here.
                val onEdit = remember(dto) {
                    { editWaypoint.value = dto }
                }
                val onDelete = remember(dto) {
                    { confirmDeleteWp.value = dto }
                }
                // Swaps the sequence numbers of this waypoint and its neighbour above or below
                val swap = remember(vm, dto, waypoints, index, tripId, scope) {
                    { up: Boolean ->
                        val other = waypoints.getOrNull(if (up) index - 1 else index + 1)
                        // Moving the top row up looks up getOrNull(-1), which is null, so nothing
                        // is sent. For example, if row 2 has sequence 3 and row 1 has sequence 2,
                        // moving row 2 up gives row 2 sequence 2 and row 1 sequence 3, with both
                        // calls made inside one runAction block.
                        if (other != null) runAction(scope, busy, infoMessage) {
                            vm.updateWaypoint(tripId, dto.id, buildJsonObject {
                                put("sequence", JsonPrimitive(other.sequence))
                            })
                            vm.updateWaypoint(tripId, other.id, buildJsonObject {
                                put("sequence", JsonPrimitive(dto.sequence))
                            })
                        }
                    }
                }
                WaypointRow(
                    dto, canWrite,
                    first = index == 0, last = index == waypoints.size - 1,
                    onMark = onMark,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    onMove = swap
                )
            }
            // The add button is disabled whenever busy holds true.
            if (canWrite) {
                val onAdd = remember { { showNewWaypoint.value = true } }
                SoftNavyButton("Aggiungi tappa", Icons.Filled.AddCircle, enabled = !busy.value, onClick = onAdd)
            }
        }
    }
}
