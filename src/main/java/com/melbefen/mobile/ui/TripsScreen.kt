/*
 * Shows the trip list with a search field, a filter bar and one card per matching trip. It
 * collects trips, drivers, clients, vendors and display preferences from the view model and keeps
 * each filter in remembered state. On every recomposition it builds the shown list by combining
 * all filters over the full trip list. The filter states are passed on as MutableState objects, so
 * other composables can change them and the list is rebuilt.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.DisplayPrefsResponse
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.format.DateTimeFormatter
import java.util.Locale

internal val chipDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ITALIAN)

/** Elenco viaggi con la barra filtri; null (o "tutti" per l'esecuzione) = nessun filtro. */
@Composable
fun TripsScreen(vm: AppViewModel, onTripClick: (TripDto) -> Unit, onNewTrip: () -> Unit) {
    // Each collectAsState call recomposes the screen when its flow emits; any state that is not
    // Ready is read below as an empty list.
    val s = vm.trips.collectAsState().value
    val drivers = vm.drivers.collectAsState().value
    val clients = vm.clients.collectAsState().value
    val vendors = vm.vendors.collectAsState().value
    // A null value falls back to a default DisplayPrefsResponse, and the resulting State always
    // holds the latest preferences.
    val prefs = rememberUpdatedState(vm.displayPrefs.collectAsState().value ?: DisplayPrefsResponse())
    val query = remember { mutableStateOf("") }
    val statusChip = remember { mutableStateOf<String?>(null) }
    val driverFilter = remember { mutableStateOf<String?>(null) }
    val clientFilter = remember { mutableStateOf<String?>(null) }
    // This filter is never null: "tutti" means no filter, "subvezione" keeps subcontracted trips
    // and any other value keeps the rest.
    val executionFilter = remember { mutableStateOf("tutti") }
    val carrierFilter = remember { mutableStateOf<String?>(null) }
    val selectedDateIso = remember { mutableStateOf<String?>(null) }

    val tripList = (s as? UiState.Ready)?.data.orEmpty()
    val driverList = (drivers as? UiState.Ready)?.data.orEmpty()
    val clientList = (clients as? UiState.Ready)?.data.orEmpty()
    val vendorList = (vendors as? UiState.Ready)?.data.orEmpty()
    val clientName = clientList.associate { it.id to it.name }
    val q = query.value.trim().lowercase()
    // A trip stays only if every condition holds. The search matches when any non-null field among
    // trip number, external reference, client name and route text contains q. For execution, "has
    // a subcontractor" must equal "filter is subvezione": with that filter, a trip with a vendor
    // id gives true == true and stays, and one without gives true == false and drops. With a date
    // chosen, a trip that has no scheduledPickupAt never matches.
    val shown = tripList.filter { t ->
        (q.isEmpty() || listOfNotNull(t.tripNumber, t.externalRef, clientName[t.clientId], tripRouteText(t))
            .any { it.lowercase().contains(q) }) &&
            (statusChip.value == null || t.status == statusChip.value) &&
            (driverFilter.value == null || driverFilter.value == t.primaryDriverId || driverFilter.value == t.secondDriverId) &&
            (clientFilter.value == null || t.clientId == clientFilter.value) &&
            (executionFilter.value == "tutti" || (executionFilter.value == "subvezione") == (t.subcontractorVendorId != null)) &&
            (carrierFilter.value == null || t.subcontractorVendorId == carrierFilter.value) &&
            (selectedDateIso.value == null || t.scheduledPickupAt?.take(10) == selectedDateIso.value)
    }

    LazyColumn(
        Modifier.fillMaxSize().background(Brand.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { SearchField(query.value, { query.value = it }, "Cerca viaggio", padded = false) }
                // The new-trip button appears only when vm.can grants "trips:write".
                if (vm.can("trips:write")) AnagNewButton("Viaggio", onNewTrip)
            }
        }
        item {
            // Client and carrier options come from the full trip list, not from shown, so they do
            // not vanish as other filters narrow it; only clients and vendors that appear on some
            // trip are offered.
            TripsFilterBar(
                driverFilter, driverList.associateBy { it.id }, driverList,
                selectedDateIso.value?.let { parseDate(it) }, selectedDateIso, LocalContext.current,
                vendorList.filter { v -> tripList.any { it.subcontractorVendorId == v.id } },
                clientFilter, clientName, clientList.filter { c -> tripList.any { it.clientId == c.id } },
                executionFilter, carrierFilter, vendorList, statusChip, prefs,
            )
        }
        when {
            // Order matters: a failure shows first, any other non-Ready state shows loading, and
            // only then does the empty check tell "filters hide everything" apart from "no trips
            // at all".
            s is UiState.Failed -> item { with(TripsFailedItem(s, vm)) { Content() } }
            s !is UiState.Ready -> item { LoadingState() }
            shown.isEmpty() && tripList.isNotEmpty() -> item {
                with(TripsEmptyFilteredItem(query, statusChip, driverFilter, clientFilter, executionFilter, carrierFilter, selectedDateIso)) { Content() }
            }
            // With no trips at all the plain empty state shows; otherwise each card is keyed by
            // trip id, so rows keep their identity as filters change.
            shown.isEmpty() -> item { EmptyState("Nessun viaggio") }
            else -> items(shown, key = { it.id }) { t ->
                AppCard(onClick = OpenTripAction(onTripClick, t)) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(t.tripNumber ?: "Viaggio", Modifier.weight(1f), color = Brand.ink, fontWeight = FontWeight.SemiBold)
                            // The label falls back to the raw status and then to an empty string;
                            // the colour applies the status overrides from display preferences.
                            StatusPill(TRIP_STATUS_LABEL[t.status] ?: t.status.orEmpty(), tripStatusColorWithOverrides(t.status, prefs.value.tripStatusColors))
                        }
                        Text(listOfNotNull(clientName[t.clientId], formatDate(t.scheduledPickupAt)).joinToString(" · "), color = Brand.subtle, fontSize = 13.sp)
                        tripRouteText(t)?.let { Text(it, color = Brand.ink, fontSize = 14.sp) }
                    }
                }
            }
        }
    }
}

/** Azzera tutti i filtri dell'elenco viaggi. */
fun resetFilters(
    query: MutableState<String>,
    statusChip: MutableState<String?>,
    driverFilter: MutableState<String?>,
    clientFilter: MutableState<String?>,
    executionFilter: MutableState<String>,
    carrierFilter: MutableState<String?>,
    selectedDateIso: MutableState<String?>,
) {
    // These are the starting values from TripsScreen, so after the call every filter condition is
    // true again and shown equals the whole trip list.
    query.value = ""
    statusChip.value = null; driverFilter.value = null; clientFilter.value = null
    executionFilter.value = "tutti"
    carrierFilter.value = null; selectedDateIso.value = null
}

@Composable
fun InlineEmptyFiltered(onReset: () -> Unit) = AnagInlineEmptyFiltered("Nessun viaggio con questi filtri", onReset)
