/*
 * Lists vehicles from the view model, filtered in memory by type and status, with a new-vehicle
 * button for users allowed to write vehicles. The filter options are the distinct non-null values
 * of the full list, and the filter states go to VehiclesItemFilters as MutableState so it can set
 * or clear them. Below the header the list shows the error, loading, empty or card state.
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
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.ui.theme.Brand

/** Elenco mezzi con i filtri per tipologia e stato. */
@Composable
fun VehiclesScreen(vm: AppViewModel, onVehicleClick: (VehicleDto) -> Unit, onNewVehicle: () -> Unit) {
    val s = vm.vehicles.collectAsState().value
    // Null means no filter on that field.
    val typeFilter = remember { mutableStateOf<String?>(null) }
    val statusFilter = remember { mutableStateOf<String?>(null) }
    val list = (s as? UiState.Ready)?.data.orEmpty()
    // Both filters must hold; once a type filter is set, a vehicle with a null vehicleType never
    // matches.
    val shown = list.filter {
        (typeFilter.value == null || it.vehicleType == typeFilter.value) &&
            (statusFilter.value == null || it.status == statusFilter.value)
    }
    LazyColumn(
        Modifier.fillMaxSize().background(Brand.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The options come from list, not shown, so choosing a type keeps the other
                    // types available; distinct keeps them in first-seen order.
                    with(VehiclesItemFilters(typeFilter, list.mapNotNull { it.vehicleType }.distinct(), statusFilter, list.mapNotNull { it.status }.distinct())) { Content() }
                }
                if (vm.can("vehicles:write")) AnagNewButton("Mezzo", onNewVehicle)
            }
        }
        when {
            // No separate case exists for filters that hide every vehicle, so that shows the same
            // "Nessun mezzo" message as an empty fleet.
            s is UiState.Failed -> item { with(VehiclesItemRetry(s, vm)) { Content() } }
            s !is UiState.Ready -> item { LoadingState() }
            shown.isEmpty() -> item { EmptyState("Nessun mezzo") }
            else -> items(shown, key = { it.id }) { v ->
                AppCard(onClick = { onVehicleClick(v) }) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(v.plate ?: "—", Modifier.weight(1f), color = Brand.ink, fontWeight = FontWeight.SemiBold)
                            // Only "active" gets the green pill, and every other status, including
                            // a missing one, uses the subtle colour; the label falls back to the
                            // raw status.
                            StatusPill(VEHICLE_STATUS_LABEL[v.status] ?: v.status.orEmpty(), if (v.status == "active") Brand.green else Brand.subtle)
                        }
                        // Null parts are dropped before joining with " · ".
                        Text(listOfNotNull(vehicleTypeLabel(v.vehicleType), v.brand, v.model).joinToString(" · "), color = Brand.subtle, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
