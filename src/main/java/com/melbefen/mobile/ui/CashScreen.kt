/*
 * Lists cash movements with search, type, date-range and client, vehicle and driver filters, and
 * shows one movement's detail with an optional edit sheet. CashScreen keeps all filter state
 * locally, passes it to CashScreenHeader to build the list header, and filters the loaded
 * movements with cashMatchesFilters. That function reaches each movement's linked trip through a
 * map keyed by trip id. The filter sheet writes back into the same states, so the list refilters
 * on the next recomposition. The export menu item runs the CSV export in a coroutine and reports
 * failure through a callback.
 */
package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.CashMovementDto
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Prima nota: elenco con filtri e riepilogo, dettaglio del movimento ───────

/** Elenco movimenti: ricerca, tipo, periodo e filtri, riepilogo entrate/uscite/saldo, esportazione CSV. */
@Composable
fun CashScreen(vm: AppViewModel, onOpen: (CashMovementDto) -> Unit) {
    // Kept as a State object rather than delegated, because it is passed whole to CashScreenHeader
    // and also read through .value below.
    val state = vm.cash.collectAsState()
    val trips by vm.trips.collectAsState()
    val clients by vm.clients.collectAsState()
    val vehicles by vm.vehicles.collectAsState()
    val drivers by vm.drivers.collectAsState()
    // For every string filter here, an empty string means off; cashMatchesFilters treats a blank
    // filter as matching everything.
    val typeFilter = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val clientFilter = remember { mutableStateOf("") }
    val vehicleFilter = remember { mutableStateOf("") }
    val driverFilter = remember { mutableStateOf("") }
    // The range bounds are stored as text and parsed on every recomposition; a bound that parses
    // to null leaves that end of the range open.
    val fromIso = remember { mutableStateOf("") }
    val toIso = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val showFilters = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val exporting = remember { mutableStateOf(false) }
    val showDeleted = remember { mutableStateOf(false) }
    val exportError = remember { mutableStateOf<String?>(null) }
    val from = parseDate(fromIso.value)
    val to = parseDate(toIso.value)
    // Trips are indexed once per recomposition so each movement's relatedTripId lookup is a map
    // get; if two trips share an id, associateBy keeps the last one.
    val tripIndex = trips.itemsOrEmpty().associateBy { it.id }
    // An open end shows as "…": with only from set, the label is the formatted from date, a dash,
    // then "…".
    val periodLabel = if (from == null && to == null) "Tutto il periodo" else "${from?.let { formatDate(it.toString()) } ?: "…"} – ${to?.let { formatDate(it.toString()) } ?: "…"}"
    // Counts only the client, vehicle and driver filters: with client and driver set it gives 2.
    // Type, query and dates are not counted.
    val secondaryCount = listOf(clientFilter.value, vehicleFilter.value, driverFilter.value).count { it.isNotBlank() }
    // rememberCoroutineScope and LocalContext.current are read here because they must be called
    // during composition. The result is then invoked as the first list item with that item's
    // scope.
    val header = CashScreenHeader(typeFilter, from, to, vm.can("payments:write"), query, creating, state, clientFilter, tripIndex,
        vehicleFilter, driverFilter, periodLabel, showFilters, secondaryCount, menuOpen, exporting, rememberCoroutineScope(), vm,
        LocalContext.current, showDeleted, exportError, fromIso, toIso)
    // Filtering is recomputed over the whole list on every recomposition. For example, a movement
    // whose linked trip has vehicle V matches a vehicle filter of V even with no relatedVehicleId.
    val shown = state.value.itemsOrEmpty().filter { c ->
        cashMatchesFilters(c, typeFilter.value, from, to, clientFilter.value, tripIndex, vehicleFilter.value, driverFilter.value, query.value)
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { header(this) }
        // A failure shows a retry that calls loadAll(true). Any other non-Ready state shows
        // loading, and only Ready reaches the filtered rows.
        when (val s = state.value) {
            is UiState.Failed -> item { AnagInlineRetry(s.message) { vm.loadAll(true) } }
            !is UiState.Ready -> item { LoadingState() }
            else -> if (shown.isEmpty()) item { EmptyState("Nessun movimento.") }
            else items(shown.size) { i -> AppCard(onClick = { onOpen(shown[i]) }) { CashRowContent(shown[i]) } }
        }
    }
    if (showFilters.value) {
        CashFilterSheet(onDismiss = { showFilters.value = false }) {
            // Clearing a date writes "" through orEmpty, so that end of the range becomes open
            // again.
            CashFilterDates(from, to, { fromIso.value = isoDate(it).orEmpty() }, { toIso.value = isoDate(it).orEmpty() })
            // Each picker shows a blank filter as no selection and turns a cleared selection back
            // into "", keeping the blank-means-off rule.
            CashFilterPickers(
                clients.itemsOrEmpty().map { it.id to it.name }, clientFilter.value.ifBlank { null }, { clientFilter.value = it.orEmpty() },
                vehicles.itemsOrEmpty().map { it.id to (it.plate ?: it.id) }, vehicleFilter.value.ifBlank { null }, { vehicleFilter.value = it.orEmpty() },
                drivers.itemsOrEmpty().map { it.id to it.fullName }, driverFilter.value.ifBlank { null }, { driverFilter.value = it.orEmpty() },
            )
        }
    }
    if (creating.value) {
        // Both dismiss and a successful save just close the sheet. onDeleted is a no-op because a
        // new movement gets no delete row.
        CashMovementSheet(vm, null, { creating.value = false }, { creating.value = false }, {})
    }
}

/**
 * The body scrolls vertically so long filter content stays reachable. Dismissing only calls
 * onDismiss; the caller hides the sheet by clearing its own flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CashFilterSheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Brand.background) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            SectionHeader("Filtri")
            content()
        }
    }
}

@Composable
private fun CashRowContent(m: CashMovementDto) {
    // The description takes the remaining width on one line. Below it, the formatted date and the
    // counterparty are joined with " · ", leaving out whichever is null.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(m.description ?: "—", color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(listOfNotNull(formatDate(m.movementDate), m.counterpartyName).joinToString(" · "), color = Brand.subtle, fontSize = 12.sp)
        }
        CashAmountText(m, 15)
    }
}

@Composable
private fun CashAmountText(m: CashMovementDto, size: Int) {
    // Any type other than "expense" is shown as income with "+" in green, and a null amount prints
    // as zero.
    val out = m.type == "expense"
    Text((if (out) "− " else "+ ") + formatEuro(m.amount ?: 0.0), color = if (out) Brand.red else Brand.green, fontSize = size.sp, fontWeight = FontWeight.Bold)
}

/** Dettaglio del movimento; in modifica il form, da cui si può anche eliminare. */
@Composable
fun CashDetailScreen(movement: CashMovementDto, vm: AppViewModel, onBack: () -> Unit, editing: Boolean, onCancelEditing: () -> Unit) {
    val cash by vm.cash.collectAsState()
    // The live list entry shows saved edits; the passed-in movement stands in until then.
    val m = cash.itemsOrEmpty().firstOrNull { it.id == movement.id } ?: movement
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(m.description ?: "—", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Brand.ink)
                CashAmountText(m, 22)
                HorizontalDivider(color = Brand.line)
                Column {
                    DetailRow("Tipo", if (m.type == "expense") "Uscita" else "Entrata")
                    DetailRow("Data", formatDate(m.movementDate))
                    DetailRow("Controparte", m.counterpartyName ?: "—")
                    m.referenceNumber?.let { DetailRow("N. documento", it) }
                    // Linked client and vehicle are looked up by id at render time; an id with no
                    // match shows "—".
                    m.relatedClientId?.let { DetailRow("Cliente", vm.clientById(it)?.name ?: "—") }
                    m.relatedVehicleId?.let { DetailRow("Mezzo", vm.vehicleById(it)?.plate ?: "—") }
                    // This row appears only when vehicleExpenseKindLabel returns a label.
                    vehicleExpenseKindLabel(m.vehicleExpenseKind)?.let { DetailRow("Tipo spesa mezzo", it) }
                    m.dueDate?.let { DetailRow("Scadenza", formatDate(it)) }
                    m.notes?.let { DetailRow("Note", it) }
                }
            }
        }
    }
    if (editing) {
        // The edit sheet receives the live m. Saving only ends editing; deleting ends editing and
        // then goes back, since the movement no longer exists.
        CashMovementSheet(vm, m, onCancelEditing, { onCancelEditing() }, { onCancelEditing(); onBack() })
    }
}

/** Riepilogo: entrate, uscite e saldo della selezione. */
@Composable
fun CashSummary(income: Double, expense: Double, net: Double) {
    Row(Modifier.fillMaxWidth()) {
        // Saldo turns red only when net is negative, e.g. -0.01; exactly zero stays navy.
        listOf(Triple("Entrate", income, Brand.green), Triple("Uscite", expense, Brand.red), Triple("Saldo", net, if (net >= 0) Brand.navy else Brand.red))
            .forEach { (label, value, color) ->
                Column(Modifier.weight(1f)) {
                    Text(label, color = Brand.subtle, fontSize = 12.sp)
                    Text(formatEuro(value), color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
    }
}

/** Tutti / Entrate / Uscite; "" vale tutti i tipi. */
@Composable
fun CashTypeSegmented(value: String, onChange: (String) -> Unit) {
    val opts = listOf("" to "Tutti", "income" to "Entrate", "expense" to "Uscite")
    Row(Modifier.fillMaxWidth().background(Brand.line.copy(alpha = 0.55f), RoundedCornerShape(9.dp)).padding(2.dp)) {
        opts.forEach { (v, label) ->
            val sel = value == v
            // The selected segment gets the card background and semibold ink text. Tapping reports
            // its value even when it is already selected.
            Box(
                Modifier.weight(1f).background(if (sel) Brand.card else Color.Transparent, RoundedCornerShape(7.dp))
                    .clickableText(onClick = { onChange(v) }).padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) { Text(label, color = if (sel) Brand.ink else Brand.subtle, fontSize = 13.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal) }
        }
    }
}

@Composable
fun CashExportIcon(busy: Boolean) {
    // While busy, a small spinner takes the icon's place.
    if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Brand.navy, strokeWidth = 2.dp)
    else Icon(Icons.Filled.FileDownload, contentDescription = "Esporta", tint = Brand.navy)
}

/** Voci del menu esportazione: il CSV dei movimenti aperto con un'app esterna. */
@Composable
fun ColumnScope.cashMenuItems(
    scope: CoroutineScope, model: AppViewModel, context: Context, showDeleted: Boolean, onSetShowDeleted: (Boolean) -> Unit,
    exporting: Boolean, onExportingChange: (Boolean) -> Unit, onMenuOpenChange: (Boolean) -> Unit, onError: (String?) -> Unit,
) {
    // The menu closes and the busy and error flags are set before the coroutine starts; enabled =
    // !exporting keeps a second export from starting while one runs.
    DropdownMenuItem(text = { Text("Esporta CSV") }, enabled = !exporting, onClick = {
        onMenuOpenChange(false); onExportingChange(true); onError(null)
        scope.launch {
            // Any exception from exporting or opening is passed to onError, with a fixed message
            // when it has none. finally clears the busy flag on both paths.
            try { openBytes(context, model.exportCsv("cash-movements"), "prima-nota.csv", "text/csv") }
            catch (e: Exception) { onError(e.message ?: "Esportazione non riuscita.") }
            finally { onExportingChange(false) }
        }
    })
}

/**
 * Both bounds are inclusive: with from 1 March and to 31 March, 1 March and 31 March match but 1
 * April does not.
 */
fun cashInDateRange(c: CashMovementDto, from: LocalDate?, to: LocalDate?): Boolean {
    // A movement whose date doesn't parse matches only when neither bound is set.
    val d = parseDate(c.movementDate) ?: return from == null && to == null
    return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to))
}

/**
 * All filters combine with AND, and a null or blank filter is skipped. The client filter matches
 * the related client, the counterparty id or the trip's client. The vehicle filter matches the
 * related vehicle or the trip's vehicle. Drivers come only from the trip, so a movement without a
 * found trip never passes a driver filter.
 */
fun cashMatchesFilters(
    c: CashMovementDto, typeFilter: String?, from: LocalDate?, to: LocalDate?, clientFilter: String?, tripIndex: Map<String, TripDto>,
    vehicleFilter: String?, driverFilter: String?, q: String,
): Boolean {
    // A relatedTripId missing from tripIndex leaves trip null, so every trip-based comparison
    // fails.
    val trip = c.relatedTripId?.let { tripIndex[it] }
    // The query is trimmed and matched case-insensitively as a substring of description,
    // counterparty name or reference number: " fatt " matches "Fattura 12".
    return (typeFilter.isNullOrBlank() || c.type == typeFilter) && cashInDateRange(c, from, to) &&
        (clientFilter.isNullOrBlank() || clientFilter in listOf(c.relatedClientId, c.counterpartyId, trip?.clientId)) &&
        (vehicleFilter.isNullOrBlank() || vehicleFilter in listOf(c.relatedVehicleId, trip?.vehicleId)) &&
        (driverFilter.isNullOrBlank() || driverFilter in listOf(trip?.primaryDriverId, trip?.secondDriverId)) &&
        (q.isBlank() || listOfNotNull(c.description, c.counterpartyName, c.referenceNumber).any { it.contains(q.trim(), ignoreCase = true) })
}

/**
 * Returns a new random UUID as text on every call.
 */
fun newId(): String = UUID.randomUUID().toString()

// L'organizzazione la assegna il server dal workspace della sessione.
fun currentOrgId(): String? = null

/** Movimento generato da un'altra voce (viaggio, intervento…), non inserito a mano. */
fun cashIsAuto(m: CashMovementDto): Boolean = !m.sourceType.isNullOrBlank()
