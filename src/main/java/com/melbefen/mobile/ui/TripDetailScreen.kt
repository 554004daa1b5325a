/*
 * Shows one trip with everything attached to it and hosts every dialog that changes it. Data comes
 * from view model flows collected as Compose state. openTripDetail loads the per-trip detail,
 * which the screen reads only when it matches tripId. Taps set small remembered flags, and the
 * dialogs after the list read and clear those flags before starting the change through runAction
 * with the shared busy and infoMessage states. infoMessage is the one message state handed to
 * every action. It is also set directly to "DDT creato.", and a non-null value opens the message
 * dialog.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.WaypointDto
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand

/** Dettaglio viaggio: dati, avanzamento, mappa e percorso, tappe, DDT collegati, subvezione, eliminazione. */
@Composable
fun TripDetailScreen(
    tripId: String,
    initial: TripDto,
    vm: AppViewModel,
    onEdit: (TripDto) -> Unit,
    onBack: () -> Unit,
) {
    // Each collected state recomposes the screen whenever the view model publishes a new value, so
    // the header and lookups below always use the latest lists.
    val trips by vm.trips.collectAsState()
    val clients by vm.clients.collectAsState()
    val vehicles by vm.vehicles.collectAsState()
    val drivers by vm.drivers.collectAsState()
    val vendors by vm.vendors.collectAsState()
    val prefs = vm.displayPrefs.collectAsState()
    val perms = vm.permissions.collectAsState()
    val detail = vm.tripDetail.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Preferisce la versione aggiornata presente in lista, se c'è.
    val trip = trips.itemsOrEmpty().firstOrNull { it.id == tripId } ?: initial
    // Write permission is rechecked on every recomposition. documents:write is checked separately
    // for the DDT section.
    val canWrite = vm.can("trips:write")
    val busy = remember { mutableStateOf(false) }
    val infoMessage = remember { mutableStateOf<String?>(null) }
    // An empty string means no status confirmation is pending.
    val confirmStatus = remember { mutableStateOf("") }
    val confirmDeleteTrip = remember { mutableStateOf(false) }
    val editWaypoint = remember { mutableStateOf<WaypointDto?>(null) }
    val confirmDeleteWp = remember { mutableStateOf<WaypointDto?>(null) }
    val showNewWaypoint = remember { mutableStateOf(false) }
    val showNewDdt = remember { mutableStateOf(false) }

    // The effect is keyed on tripId, so the detail reloads when the screen is reused for another
    // trip, not on every recomposition.
    LaunchedEffect(tripId) { vm.openTripDetail(tripId) }

    // Detail left over from a previously opened trip is ignored. Until the load for this tripId
    // arrives, waypoints and DDTs are empty.
    val current = detail.value?.takeIf { it.tripId == tripId }
    // Waypoints are shown in sequence order, not in the order the detail lists them.
    val waypoints = current?.waypoints.orEmpty().sortedBy { it.sequence }
    val clientList = clients.itemsOrEmpty()
    val vehicleList = vehicles.itemsOrEmpty()
    // The driver shown and used for WhatsApp is only the trip's primary driver. An id missing from
    // the driver list gives null, which hides the WhatsApp button.
    val driver = drivers.itemsOrEmpty().firstOrNull { it.id == trip.primaryDriverId }
    // Only trailer and semi-trailer types become options, keyed by plate. Plate "AB123" with no
    // brand gives ("AB123", "AB123"). Vehicles without a plate all share the key "—".
    val trailerOptions = vehicleList.filter { it.vehicleType in listOf("rimorchio", "semirimorchio") }
        .map { (it.plate ?: "—") to ((it.plate ?: "—") + " " + (it.brand ?: "")).trim() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            AppCard {
                Column {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // With no trip number the title is just "Viaggio", because trim removes
                        // the trailing space.
                        Text("Viaggio ${trip.tripNumber ?: ""}".trim(), color = Brand.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        // The label falls back to the raw status, then to "—". The color applies
                        // the per-status overrides from the display prefs when present.
                        StatusPill(TRIP_STATUS_LABEL[trip.status] ?: trip.status ?: "—", tripStatusColorWithOverrides(trip.status, prefs.value?.tripStatusColors.orEmpty()))
                    }
                    DetailRow("Cliente", clientList.firstOrNull { it.id == trip.clientId }?.name ?: "—")
                    DetailRow("Mezzo", vehicleList.firstOrNull { it.id == trip.vehicleId }?.plate ?: "—")
                    DetailRow("Autista", driver?.fullName ?: "—")
                    DetailRow("Carico", formatDateTime(trip.scheduledPickupAt))
                    DetailRow("Consegna", formatDateTime(trip.scheduledDeliveryAt))
                    // Distance is truncated, not rounded: 123.9 becomes "123 km".
                    trip.totalDistanceKm?.let { DetailRow("Distanza", "${it.toInt()} km") }
                    trip.totalDurationMinutes?.let { DetailRow("Durata", formatDurationMinutes(it)) }
                    trip.estimatedTotalCostEur?.let { DetailRow("Costo stimato", formatEuro(it)) }
                    trip.whatsappSentAt?.let { DetailRow("Inviato su WhatsApp", formatDateTime(it)) }
                }
            }
        }
        item { TripProgressItem(trip, prefs, busy, perms, confirmStatus)(this) }
        // When tripNextStep returns null, no advance button is added. The button's label falls
        // back to an empty string if tripNextActionLabel has none.
        val next = tripNextStep(trip.status)
        if (canWrite && next != null) {
            item { SoftNavyButton(tripNextActionLabel(trip.status) ?: "", Icons.Filled.Check, !busy.value) { AdvanceAction(trip, scope, busy, vm, infoMessage)(next) } }
        }
        // The WhatsApp button needs both write permission and a resolved primary driver. It is
        // disabled while busy.
        if (canWrite && driver != null) {
            item {
                SoftNavyButton("Invia all'autista su WhatsApp", Icons.Filled.Send, !busy.value) {
                    SendWhatsAppAction(trip, scope, clientList, vehicleList, vm, infoMessage, context)(driver)
                }
            }
        }
        // The last-but-one argument is the number of waypoints that have both lat and lng.
        tripRouteMapItem(waypoints, vm, canWrite, tripId, detail, busy, infoMessage, waypoints.count { it.lat != null && it.lng != null }, scope)
        item {
            AppCard { TripDetailScreenWaypointsColumn(waypoints, canWrite, scope, vm, tripId, busy, infoMessage, editWaypoint, confirmDeleteWp, showNewWaypoint)() }
        }
        item { DdtsItem(current?.ddts.orEmpty(), vm.can("documents:write"), scope, context, vm, busy, infoMessage, showNewDdt) }
        // The subcontracting section appears only when the trip has a subcontractor vendor id.
        if (trip.subcontractorVendorId != null) subcontractorCarrierItem(vendors, trip)
        if (canWrite) item { DeleteTripItem(busy, confirmDeleteTrip)(this) }
    }

    // Both the button and dismissing the dialog clear the message.
    infoMessage.value?.let { msg ->
        AlertDialog(onDismissRequest = { infoMessage.value = null }, confirmButton = { TextButton(onClick = { infoMessage.value = null }) { Text("OK") } }, text = { Text(msg) })
    }

    if (confirmStatus.value.isNotEmpty()) {
        // st is captured here because the confirm handler clears confirmStatus before running the
        // action with that value.
        val st = confirmStatus.value
        AlertDialog(
            onDismissRequest = { confirmStatus.value = "" },
            confirmButton = { TextButton(onClick = { confirmStatus.value = ""; AdvanceAction(trip, scope, busy, vm, infoMessage)(st) }) { Text("Conferma") } },
            dismissButton = { TextButton(onClick = { confirmStatus.value = "" }) { Text("Annulla") } },
            text = { Text("Impostare lo stato \"${TRIP_STATUS_LABEL[st] ?: st}\"?") },
        )
    }

    // One editor serves both cases: a set editWaypoint means edit, and showNewWaypoint alone means
    // add, in which case wp is null and the draft passed is null.
    if (showNewWaypoint.value || editWaypoint.value != null) {
        // Captured before the dialog closes, so the save still targets the waypoint being edited.
        val wp = editWaypoint.value
        WaypointEditorDialog(wp?.toDraft(), vm, trailerOptions, { showNewWaypoint.value = false; editWaypoint.value = null }) { draft ->
            showNewWaypoint.value = false; editWaypoint.value = null
            // Both flags are cleared before the action starts, so the dialog closes even if the
            // save later fails. An edit keeps its sequence. A new waypoint gets the highest
            // sequence plus one: 1, 2, 5 give 6, and an empty list gives 1.
            runAction(scope, busy, infoMessage) {
                if (wp != null) vm.updateWaypoint(tripId, wp.id, draft.toPayload(wp.sequence))
                else vm.addWaypoint(tripId, draft.toPayload((waypoints.maxOfOrNull { it.sequence } ?: 0) + 1))
            }
        }
    }

    // The waypoint to delete is held in the state itself, so its id and label stay available to
    // the confirm handler after the dialog closes.
    confirmDeleteWp.value?.let { wp ->
        AlertDialog(
            onDismissRequest = { confirmDeleteWp.value = null },
            confirmButton = { TextButton(onClick = { confirmDeleteWp.value = null; runAction(scope, busy, infoMessage) { vm.removeWaypoint(tripId, wp.id) } }) { Text("Elimina") } },
            dismissButton = { TextButton(onClick = { confirmDeleteWp.value = null }) { Text("Annulla") } },
            text = { Text("Eliminare la tappa \"${wp.label ?: "Tappa"}\"?") },
        )
    }

    if (showNewDdt.value) {
        DdtCreateDialog(trip, { showNewDdt.value = false }) { payload ->
            showNewDdt.value = false
            // After createDdt returns, infoMessage is set to "DDT creato.", which opens the
            // message dialog above.
            runAction(scope, busy, infoMessage) { vm.createDdt(payload); infoMessage.value = "DDT creato." }
        }
    }

    if (confirmDeleteTrip.value) {
        // The dialog closes first. deleteTripAndClose receives onBack, so leaving the screen is
        // left to it.
        AlertDialog(
            onDismissRequest = { confirmDeleteTrip.value = false },
            confirmButton = { TextButton(onClick = { confirmDeleteTrip.value = false; runAction(scope, busy, infoMessage) { deleteTripAndClose(vm, tripId, onBack) } }) { Text("Elimina") } },
            dismissButton = { TextButton(onClick = { confirmDeleteTrip.value = false }) { Text("Annulla") } },
            text = { Text("Eliminare il viaggio ${trip.tripNumber ?: ""}? L'operazione non si può annullare.") },
        )
    }
}
