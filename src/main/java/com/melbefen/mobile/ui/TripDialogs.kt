/*
 * Builds the dialogs for editing a trip waypoint and creating a transport document (DDT), plus the
 * conversions between server waypoints and local drafts. Server timestamps become LocalDateTime in
 * a fixed Italian zone for the pickers, and go back out as offset ISO strings inside a JSON
 * payload. WaypointEditorDialog holds every field as state, runs debounced address autocompletion
 * through the view model, and passes the state holders to WaypointEditorContent. DdtCreateDialog
 * seeds its fields with defaults and the trip's cargo weight, then hands them to
 * DdtCreateDialogContent.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.GeocodeHit
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.WaypointDto
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Every conversion uses this zone rather than the device zone, so picker times always mean Rome
 * local time.
 */
private val zone: ZoneId = ZoneId.of("Europe/Rome")

/** Causali di trasporto DDT (id → etichetta umana). */
internal val TRANSPORT_REASONS = listOf(
    "vendita" to "Vendita",
    "conto_deposito" to "Conto deposito",
    "conto_lavorazione" to "Conto lavorazione",
    "reso" to "Reso",
    "omaggio" to "Omaggio",
    "tentata_vendita" to "Tentata vendita",
    "visione" to "Visione",
    "riparazione" to "Riparazione",
    "altro" to "Altro",
)

/** Aspetto esteriore dei beni (id → etichetta umana). */
internal val ASPECT_OPTIONS = listOf(
    "colli" to "Colli",
    "cartoni" to "Cartoni",
    "bancali" to "Bancali",
    "sfusi" to "Sfusi",
    "bobine" to "Bobine",
    "rotoli" to "Rotoli",
    "sacchi" to "Sacchi",
    "bidoni" to "Bidoni",
    "altro" to "Altro",
)

// ── Conversione tappa ↔ bozza locale (date in LocalDateTime per il picker) ────

fun WaypointDto.toDraft() = DraftWaypoint(
    serverId = id,
    waypointType = waypointType ?: "client_visit",
    label = label ?: "",
    address = address,
    lat = lat,
    lng = lng,
    plannedArrival = isoToLocal(plannedArrival),
    plannedDeparture = isoToLocal(plannedDeparture),
    minStopMinutes = minStopMinutes,
    trailerPlate = trailerPlate,
    notes = notes,
)

/**
 * The caller supplies the sequence, so ordering comes from the list position and not from the
 * draft. A blank label becomes "Tappa", and blank optional text fields are sent as null instead of
 * empty strings.
 */
fun DraftWaypoint.toPayload(sequence: Int): JsonObject = buildJsonObject {
    put("sequence", sequence)
    put("waypointType", waypointType)
    put("label", label.trim().ifBlank { "Tappa" })
    put("address", address?.trim()?.ifBlank { null })
    put("lat", lat)
    put("lng", lng)
    put("plannedArrival", localToIso(plannedArrival))
    put("plannedDeparture", localToIso(plannedDeparture))
    put("minStopMinutes", minStopMinutes)
    put("trailerPlate", trailerPlate?.trim()?.ifBlank { null })
    put("notes", notes?.trim()?.ifBlank { null })
}

/**
 * First tries an instant with a zone designator, such as a trailing Z, and shifts it into Rome
 * local time. Otherwise it parses the first 19 characters as a local date-time, which drops
 * fractional seconds and anything after them. If both attempts fail, it returns null.
 */
fun isoToLocal(raw: String?): LocalDateTime? {
    if (raw.isNullOrBlank()) return null
    runCatching { return Instant.parse(raw).atZone(zone).toLocalDateTime() }
    runCatching { return LocalDateTime.parse(raw.take(19)) }
    return null
}

/**
 * The offset follows Rome's daylight saving rules, so the same wall-clock time is written with
 * +01:00 in winter and +02:00 in summer.
 */
fun localToIso(dt: LocalDateTime?): String? =
    dt?.atZone(zone)?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

// ── Dialog tappa ──────────────────────────────────────────────────────────────

@Composable
fun WaypointEditorDialog(
    existing: DraftWaypoint?,
    vm: AppViewModel,
    trailerOptions: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    onSave: (DraftWaypoint) -> Unit,
) {
    // Field values use rememberSaveable and survive activity recreation. Suggestions and the
    // searching flag use plain remember, so they reset.
    val scope = rememberCoroutineScope()
    val label = rememberSaveable { mutableStateOf(existing?.label ?: "") }
    val type = rememberSaveable { mutableStateOf(existing?.waypointType ?: "client_visit") }
    val address = rememberSaveable { mutableStateOf(existing?.address ?: "") }
    val lat = rememberSaveable { mutableStateOf(existing?.lat) }
    val lng = rememberSaveable { mutableStateOf(existing?.lng) }
    val arrival = rememberSaveable { mutableStateOf(existing?.plannedArrival) }
    val departure = rememberSaveable { mutableStateOf(existing?.plannedDeparture) }
    val minStop = rememberSaveable { mutableStateOf(existing?.minStopMinutes?.toString() ?: "") }
    val trailerPlate = rememberSaveable { mutableStateOf(existing?.trailerPlate ?: "") }
    val notes = rememberSaveable { mutableStateOf(existing?.notes ?: "") }
    val suggestions = remember { mutableStateOf<List<GeocodeHit>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    // se la tappa ha già un indirizzo, il primo giro dell'autocompletamento non scatta (flag soppressa)
    val suppress = remember { mutableStateOf(existing?.address != null) }

    // Autocompletamento indirizzo (debounce 400ms).
    LaunchedEffect(address.value) {
        // This consumes the flag on the first run, so opening a waypoint that already has an
        // address does not fire a geocoding query. Later edits search normally.
        if (suppress.value) { suppress.value = false; return@LaunchedEffect }
        val q = address.value.trim()
        // With fewer than three characters, any earlier suggestions are cleared so none stay
        // stale.
        if (q.length < 3) { suggestions.value = emptyList(); return@LaunchedEffect }
        // LaunchedEffect restarts on every change to the address, cancelling this delay. A query
        // therefore runs only after 400 ms without typing.
        kotlinx.coroutines.delay(400)
        searching.value = true
        suggestions.value = vm.geocodeSuggest(q)
        searching.value = false
    }

    // The state holders are passed down as they are, so the content reads and writes the same
    // values that the effect above observes.
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Brand.card)) {
            WaypointEditorContent(
                existing, label, type, address, minStop, trailerOptions, trailerPlate, notes,
                lat, lng, searching, suggestions, suppress, arrival, departure, onDismiss, onSave,
            )
        }
    }
}

// ── Dialog crea DDT ───────────────────────────────────────────────────────────

@Composable
fun DdtCreateDialog(
    trip: TripDto,
    onDismiss: () -> Unit,
    onSave: (JsonObject) -> Unit,
) {
    // Defaults to today in the fixed zone. It uses remember rather than rememberSaveable, so it is
    // recomputed after recreation.
    val ddtDate = remember { mutableStateOf(LocalDate.now(zone)) }
    val reason = rememberSaveable { mutableStateOf("vendita") }
    val aspect = rememberSaveable { mutableStateOf("colli") }
    val portoFranco = rememberSaveable { mutableStateOf(true) }
    val numPackages = rememberSaveable { mutableStateOf("") }
    // Pre-filled from the trip's cargo weight, so 1200.0 appears as "1200.0". It stays empty when
    // the trip has no weight.
    val weight = rememberSaveable { mutableStateOf(trip.cargoWeightKg?.toString() ?: "") }
    val notes = rememberSaveable { mutableStateOf("") }

    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Brand.card)) {
            // The content is an object built from the state holders, and its Content() is what
            // renders the form.
            DdtCreateDialogContent(reason, aspect, numPackages, weight, notes, ddtDate, portoFranco, onDismiss, trip, onSave).Content()
        }
    }
}
