/*
 * Builds the dashboard home screen from the view model's trips and vehicles. The chosen period is
 * either a preset range computed from today or a custom range picked in a bottom sheet. Trips
 * whose pickup date, or creation date when there is none, falls inside the period are counted by
 * status and summed for turnover, and at most five of them are listed below. The period state
 * lives here and is shared with the selector item and the sheet, which change it and trigger the
 * recount.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

internal val dashRangeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yy", Locale.ITALIAN)

/** Home: riepilogo di viaggi e mezzi nel periodo scelto (preset o intervallo personalizzato). */
@Composable
fun DashboardScreen(
    vm: AppViewModel,
    onTripClick: (TripDto) -> Unit,
    onClientsClick: () -> Unit,
    onDriversClick: () -> Unit,
    onOpenTripsTab: () -> Unit,
    onOpenVehiclesTab: () -> Unit,
) {
    // Anything not Ready, such as loading or an error, reads as an empty list, so every count
    // shows zero instead of failing.
    val trips = (vm.trips.collectAsState().value as? UiState.Ready)?.data.orEmpty()
    val vehicles = (vm.vehicles.collectAsState().value as? UiState.Ready)?.data.orEmpty()
    val period = remember { mutableStateOf(DashPeriod.M3) }
    val useCustomRange = remember { mutableStateOf(false) }
    // Seeded to the last month up to today, and shown only once custom mode is on.
    val customRange = remember { mutableStateOf(LocalDate.now().minusMonths(1) to LocalDate.now()) }
    val showRangeSheet = remember { mutableStateOf(false) }
    // LocalDate.now() is read on every recomposition, so a preset range moves with the current
    // day.
    val (rangeStart, rangeEnd) = if (useCustomRange.value) customRange.value else period.value.range(LocalDate.now())
    // Both ends are inclusive, so a trip dated exactly rangeStart or rangeEnd counts. A trip whose
    // date is missing or does not parse gives null, and null == true is false, so that trip is
    // left out.
    val inPeriod = trips.filter { t ->
        parseDate(t.scheduledPickupAt ?: t.createdAt)?.let { !it.isBefore(rangeStart) && !it.isAfter(rangeEnd) } == true
    }
    // There is one point per status in TRIP_STATUS_ORDER, labelled from TRIP_STATUS_LABEL or by
    // the raw status when it has no label. Statuses outside that order are not counted in these
    // points, though they still count toward inPeriod.size.
    val tripPoints = TRIP_STATUS_ORDER.map { st -> ChartPoint(TRIP_STATUS_LABEL[st] ?: st, inPeriod.count { it.status == st }.toDouble(), tripStatusColor(st)) }
    // The points are the fleet size, then the distinct vehicles used by in-period trips, then one
    // row per vehicle status. A status without a label shows its raw value, and a null status
    // shows as a dash.
    val vehiclePoints = listOf(
        ChartPoint("Mezzi in flotta", vehicles.size.toDouble()),
        ChartPoint("Mezzi impiegati nel periodo", inPeriod.mapNotNull { it.vehicleId }.distinct().size.toDouble()),
    ) + vehicles.groupBy { it.status }.map { (st, l) -> ChartPoint(VEHICLE_STATUS_LABEL[st] ?: st ?: "—", l.size.toDouble()) }

    LazyColumn(
        Modifier.fillMaxSize().background(Brand.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // invoke() is a member extension on LazyItemScope, so with() supplies the instance while
        // item{} supplies the scope.
        item { with(DashboardPeriodItem(period, useCustomRange, rangeStart, rangeEnd, showRangeSheet)) { invoke() } }
        item {
            // Statuses with zero trips are dropped, but Fatturato is always appended. Trips
            // without totalInvoice add 0 to it.
            DashCard("Viaggi nel periodo: ${inPeriod.size}", tripPoints.filter { it.value > 0 } +
                ChartPoint("Fatturato", inPeriod.sumOf { it.totalInvoice ?: 0.0 }), "Vai ai viaggi", onOpenTripsTab)
        }
        item { DashCard("Mezzi: ${vehicles.size}", vehiclePoints, "Vai ai mezzi", onOpenVehiclesTab) }
        item {
            Row {
                TextButton(onClientsClick) { Text("Clienti", color = Brand.navy) }
                TextButton(onDriversClick) { Text("Autisti", color = Brand.navy) }
            }
        }
        // Takes the first five in-period trips in the order the list already has. Their ids are
        // the lazy keys, which Compose requires to be unique.
        items(inPeriod.take(5), key = { it.id }) { t ->
            AppCard(onClick = { onTripClick(t) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t.tripNumber ?: "Viaggio", Modifier.weight(1f), color = Brand.ink, fontWeight = FontWeight.SemiBold)
                    StatusPill(TRIP_STATUS_LABEL[t.status] ?: t.status.orEmpty(), tripStatusColor(t.status))
                }
            }
        }
    }
    // The sheet leaves the composition when it is closed, so each opening starts with an empty
    // selection. Applying stores the dates before turning custom mode on.
    if (showRangeSheet.value) RangeSheet({ showRangeSheet.value = false }) { from, to ->
        customRange.value = from to to
        useCustomRange.value = true
    }
}

@Composable
private fun DashCard(title: String, points: List<ChartPoint>, linkLabel: String, onLink: () -> Unit) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SectionHeader(title)
            points.forEach { p ->
                // "Fatturato" è l'unico valore in euro; gli altri sono conteggi.
                DetailRow(p.label, if (p.label == "Fatturato") formatEuro(p.value) else p.value.toInt().toString(), p.color ?: Brand.ink)
            }
            TextButton(onLink) { Text(linkLabel, color = Brand.navy, fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
internal fun PeriodSegmented(selected: DashPeriod?, onSelect: (DashPeriod) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DashPeriod.entries.forEach { p -> CapsuleChip(p.pickerLabel, p == selected) { onSelect(p) } }
    }
}

/** Foglio per scegliere un intervallo di date (inizio e fine inclusi). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RangeSheet(onDismiss: () -> Unit, onPick: (LocalDate, LocalDate) -> Unit) {
    val state = rememberDateRangePickerState()
    // The picker reports each day as milliseconds at UTC midnight, so converting at UTC gives back
    // the chosen day whatever the device zone.
    val day = { ms: Long -> Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        DateRangePicker(state, Modifier.height(460.dp))
        // Enabled only when both ends are picked, which keeps the !! reads below from failing.
        Button(
            onClick = {
                onPick(day(state.selectedStartDateMillis!!), day(state.selectedEndDateMillis!!))
                onDismiss()
            },
            enabled = state.selectedStartDateMillis != null && state.selectedEndDateMillis != null,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) { Text("Applica", fontSize = 15.sp) }
    }
}
