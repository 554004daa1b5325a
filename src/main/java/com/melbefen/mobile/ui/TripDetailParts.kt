/*
 * Connects the trip detail screen to the view model. Action helpers start work through runAction
 * or a coroutine scope and put failures into a MutableState message. The composables draw the
 * status picker, waypoint rows and DDT rows, and hand taps back as callbacks. WaypointRow's
 * onMark(true/false) matches markWaypoint's arrival flag, which chooses the timestamp key that
 * gets written. sendWhatsApp gathers waypoints, client and vehicle, builds the message and URL,
 * opens the chat, and only then records the send. openDdtAction has no error handling of its own,
 * so its caller must catch failures.
 */
package com.melbefen.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DdtListItem
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.data.WaypointDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Porta il viaggio allo stato [next]. */
fun advance(scope: CoroutineScope, busy: MutableState<Boolean>, vm: AppViewModel, actionError: MutableState<String?>, trip: TripDto, next: String) =
    runAction(scope, busy, actionError) { updateTripStatus(vm, trip.id, next) }

/** Segna l'arrivo (o la partenza) effettiva alla tappa, adesso. */
fun markWaypoint(vm: AppViewModel, tripId: String, scope: CoroutineScope, busy: MutableState<Boolean>, infoMessage: MutableState<String?>, dto: WaypointDto, arrival: Boolean) =
    runAction(scope, busy, infoMessage) {
        // The payload holds a single key, actualArrival or actualDeparture, set to the device
        // clock as an ISO-8601 UTC instant ending in Z. The other timestamp is not part of this
        // payload.
        vm.updateWaypoint(tripId, dto.id, buildJsonObject { put(if (arrival) "actualArrival" else "actualDeparture", Instant.now().toString()) })
    }

/** Apre WhatsApp (wa.me) verso l'autista con il messaggio del viaggio e registra l'invio. */
fun sendWhatsApp(scope: CoroutineScope, clientList: List<ClientDto>, vehicleList: List<VehicleDto>, vm: AppViewModel, actionError: MutableState<String?>, context: Context, trip: TripDto, driver: DriverDto) {
    // The work runs in its own coroutine, so the function returns at once. Unlike advance and
    // markWaypoint, which go through runAction, nothing here sets or checks a busy flag.
    scope.launch {
        try {
            // Waypoints are fetched fresh for this trip. Client and vehicle are looked up in the
            // lists already held, and a missing one is passed as null.
            val message = buildTripWhatsAppMessage(
                trip, vm.tripWaypoints(trip.id), clientList.firstOrNull { it.id == trip.clientId },
                vehicleList.firstOrNull { it.id == trip.vehicleId }, driverFirstName(driver),
            )
            val url = buildWhatsAppUrl(driver.phone, message)
            // A null URL stops the action before anything is opened or recorded.
            if (url == null) { actionError.value = "Numero di telefono dell'autista mancante o non valido."; return@launch }
            // If no app can handle the ACTION_VIEW intent, startActivity throws
            // ActivityNotFoundException, which lands in the generic catch below.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // The send is recorded only after the chat opened without error, so a failed open
            // leaves the trip unmarked.
            vm.markWhatsappSent(trip.id)
        } catch (e: ApiException) { actionError.value = e.message } catch (e: Exception) { actionError.value = "Errore inatteso." }
    }
}

/** Scarica il PDF del DDT e lo apre. */
suspend fun openDdtAction(context: Context, vm: AppViewModel, d: DdtListItem) {
    // The file name uses the DDT number when present and the id otherwise. A null number with id
    // "abc" gives "DDT-abc.pdf". Any failure of the download or the open propagates to the caller,
    // since nothing here catches it.
    openPdfBytes(context, vm.downloadDdtPdf(d.ddt.id), "DDT-${d.ddt.ddtNumber ?: d.ddt.id}.pdf")
}

/** Stati del viaggio come scelte; quelli nascosti dalle preferenze restano solo se correnti. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TripProgressCard(usedStatus: String?, colorOf: Map<String, String>, hiddenStatuses: Collection<String>, canSet: Boolean, onPick: (String) -> Unit) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader("Stato")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Statuses keep the order of TRIP_STATUS_ORDER. A hidden status stays listed while
                // it is the current one. Once the trip moves to another status, the hidden one
                // drops out of the row.
                TRIP_STATUS_ORDER.filter { it !in hiddenStatuses || it == usedStatus }.forEach { st ->
                    Row(Modifier.clickableText(canSet && st != usedStatus) { onPick(st) }.padding(vertical = 6.dp)) {
                        // A null current status is passed to the label as an empty string.
                        TripStatusLabel(st, colorOf, usedStatus ?: "")
                    }
                }
            }
        }
    }
}

@Composable
fun SoftNavyButton(text: String, icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // The row fills the full width, with a 6% navy tint behind rounded corners. clip comes before
    // background so the tint follows the corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Brand.Navy.copy(alpha = 0.06f))
            .clickableText(enabled, onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so accessibility services read only the text.
        Icon(icon, null, modifier = Modifier.size(16.dp), tint = Brand.Navy)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Brand.Navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Riga di una tappa: tipo, nome, indirizzo, orari; arrivo/partenza e azioni per chi può scrivere. */
@Composable
fun WaypointRow(dto: WaypointDto, canWrite: Boolean, first: Boolean, last: Boolean, onMark: (Boolean) -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, onMove: (Boolean) -> Unit) {
    // A null or unknown waypoint type shows the generic "Tappa".
    val typeLabel = WAYPOINT_TYPE_LABEL[dto.waypointType] ?: "Tappa"
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The custom label is the title when present. The type label appears beneath it
                // either way, so a waypoint without a label shows its type twice.
                Text(dto.label ?: typeLabel, color = Brand.Ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Text(typeLabel, color = waypointColor(dto.waypointType), fontSize = 12.sp)
                dto.address?.takeIf { it.isNotBlank() }?.let { Text(it, color = Brand.Subtle, fontSize = 12.sp) }
                dto.actualArrival?.let { Text("Arrivato: ${formatDateTime(it)}", color = Brand.Green, fontSize = 12.sp) }
                dto.actualDeparture?.let { Text("Partito: ${formatDateTime(it)}", color = Brand.Green, fontSize = 12.sp) }
            }
            if (canWrite) {
                // Up is hidden on the first row and down on the last. onMove(true) is never
                // offered at the top, and onMove(false) never at the bottom.
                if (!first) IconButton(onClick = { onMove(true) }, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.KeyboardArrowUp, "Sposta su", tint = Brand.Subtle) }
                if (!last) IconButton(onClick = { onMove(false) }, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.KeyboardArrowDown, "Sposta giù", tint = Brand.Subtle) }
                IconButton(onClick = onEdit, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.Edit, "Modifica tappa", tint = Brand.Navy) }
                IconButton(onClick = onDelete, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.Delete, "Elimina tappa", tint = Brand.Red) }
            }
        }
        // The mark row stays until both times are set, and arrival must come first. With no
        // arrival only "Segna arrivo" shows, then "Segna partenza", then nothing.
        if (canWrite && (dto.actualArrival == null || dto.actualDeparture == null)) {
            Row {
                if (dto.actualArrival == null) TextButton(onClick = { onMark(true) }) { Text("Segna arrivo") }
                else TextButton(onClick = { onMark(false) }) { Text("Segna partenza") }
            }
        }
    }
}

/** Riga di un DDT collegato; il tocco apre il PDF. */
@Composable
fun DdtRow(d: DdtListItem, busy: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickableText(!busy, onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(d.ddt.ddtNumber ?: "DDT", color = Brand.Ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            // The subtitle is the formatted DDT date, followed by " · " and the client's legal
            // name only when both the client and its legal name exist.
            Text(formatDate(d.ddt.ddtDate) + (d.client?.legalName?.let { " · $it" } ?: ""), color = Brand.Subtle, fontSize = 12.sp)
        }
    }
}
