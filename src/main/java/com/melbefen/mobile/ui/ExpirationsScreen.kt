package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.ExpirationDto
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.ui.theme.Brand

/** Scadenzario: per ambito, raggruppato per urgenza o per categoria, con filtro e intervallo date. */
@Composable
fun ExpirationsScreen(vm: AppViewModel, onVehicleClick: (VehicleDto) -> Unit, onDriverClick: (DriverDto) -> Unit) {
    val s = vm.expirations.collectAsState().value
    val vehicles = (vm.vehicles.collectAsState().value as? UiState.Ready)?.data.orEmpty()
    val drivers = (vm.drivers.collectAsState().value as? UiState.Ready)?.data.orEmpty()
    val scopeKey = remember { mutableStateOf(ScadScope.VEHICLE.key) }
    val filterKey = remember { mutableStateOf(ScadFilter.ALL.key) }
    val categoryMode = remember { mutableStateOf(false) }
    val fromYmd = remember { mutableStateOf("") }
    val toYmd = remember { mutableStateOf("") }
    val showRangeSheet = remember { mutableStateOf(false) }
    val scope = ScadScope.entries.first { it.key == scopeKey.value }
    val filter = ScadFilter.entries.first { it.key == filterKey.value }
    val allOpen = (s as? UiState.Ready)?.data.orEmpty()
    val scopeOpen = allOpen.filter { it.scope == scope.key }
    val dateRangeActive = fromYmd.value.isNotBlank() || toYmd.value.isNotBlank()
    val shown = scopeOpen.filter { matches(it, fromYmd.value, toYmd.value, filter) }.sortedBy { it.expiresAt }
    val groups = if (categoryMode.value) {
        shown.groupBy { ScadCategory.keyFor(it.expirationType) }.toSortedMap(compareBy { ScadCategory.order.indexOf(it) })
            .mapKeys { ScadCategory.label(it.key) }
    } else {
        shown.groupBy { urgencyOf(it.expiresAt) }.toSortedMap().mapKeys { it.key.label }
    }

    LazyColumn(
        Modifier.fillMaxSize().background(Brand.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            ExpirationsHeaderItem(
                dateRangeActive, scopeOpen, fromYmd, toYmd, scope, allOpen, scopeKey,
                categoryMode, showRangeSheet, filter, filterKey,
            )(this)
        }
        when {
            s is UiState.Failed -> item { ErrorState(s.message) { vm.loadAll(true) } }
            s !is UiState.Ready -> item { LoadingState() }
            shown.isEmpty() -> item { EmptyState("Nessuna scadenza") }
            else -> groups.forEach { (title, rows) ->
                item { SectionTitle(title) }
                items(rows, key = { it.id }) { e ->
                    val vehicle = vehicles.firstOrNull { it.id == e.vehicleId }
                    val driver = drivers.firstOrNull { it.id == e.driverId }
                    val u = urgencyOf(e.expiresAt)
                    AppCard(onClick = { vehicle?.let(onVehicleClick) ?: driver?.let(onDriverClick) }) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    e.expirationType.orEmpty().substringBefore(":").replace('_', ' ').replaceFirstChar { it.uppercase() },
                                    Modifier.weight(1f), color = Brand.ink, fontWeight = FontWeight.SemiBold,
                                )
                                StatusPill(u.label, u.color)
                            }
                            Text(
                                "${vehicle?.plate ?: driver?.fullName ?: "Azienda"} · ${formatDate(e.expiresAt)}",
                                color = Brand.subtle, fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
        }
    }
    if (showRangeSheet.value) RangeSheet({ showRangeSheet.value = false }) { from, to ->
        fromYmd.value = from.toString()
        toYmd.value = to.toString()
    }
}

/** Intervallo (estremi vuoti = aperto) e sottofiltro di urgenza; IMMINENT sono quelle "in arrivo". */
private fun matches(e: ExpirationDto, fromYmd: String, toYmd: String, filter: ScadFilter): Boolean {
    val d = e.expiresAt?.take(10).orEmpty()
    if (fromYmd.isNotBlank() && d < fromYmd) return false
    if (toYmd.isNotBlank() && (d.isEmpty() || d > toYmd)) return false
    return when (filter) {
        ScadFilter.ALL -> true
        ScadFilter.IMMINENT -> urgencyOf(e.expiresAt) == Urgency.SOON
        ScadFilter.CRITICAL -> urgencyOf(e.expiresAt) == Urgency.CRITICAL
        ScadFilter.OVERDUE -> urgencyOf(e.expiresAt) == Urgency.OVERDUE
    }
}

internal fun chipCount(items: List<ExpirationDto>, fromYmd: String, toYmd: String, filter: ScadFilter): Int =
    items.count { matches(it, fromYmd, toYmd, filter) }

/** Conteggio delle scadenze aperte per ambito, mostrato accanto a ogni ambito. */
internal class ScadScopeCounter(private val allOpen: List<ExpirationDto>) {
    fun count(scope: ScadScope): Int = allOpen.count { it.scope == scope.key }
}

@Composable
internal fun ScadScopeSegmented(scope: ScadScope, counter: ScadScopeCounter, modifier: Modifier, onSelect: (ScadScope) -> Unit) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ScadScope.entries.forEach { s -> CapsuleChip("${s.label} ${counter.count(s)}", s == scope) { onSelect(s) } }
    }
}

@Composable
fun ScadOptionsMenu(
    categoryMode: Boolean,
    dateRangeActive: Boolean,
    onUrgencyMode: () -> Unit,
    onCategoryMode: () -> Unit,
    onPickRange: () -> Unit,
    onClearRange: () -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    Box {
        IconButton({ open.value = true }) { Icon(Icons.Filled.MoreVert, "Opzioni", tint = Brand.navy) }
        DropdownMenu(open.value, { open.value = false }) {
            DropdownMenuItem(text = { Text("Per urgenza") }, onClick = { onUrgencyMode(); open.value = false },
                trailingIcon = if (categoryMode) null else { { Text("✓") } })
            DropdownMenuItem(text = { Text("Per categoria") }, onClick = { onCategoryMode(); open.value = false },
                trailingIcon = if (categoryMode) { { Text("✓") } } else null)
            DropdownMenuItem(text = { Text("Intervallo date…") }, onClick = { onPickRange(); open.value = false })
            if (dateRangeActive) DropdownMenuItem(text = { Text("Rimuovi intervallo") }, onClick = { onClearRange(); open.value = false })
        }
    }
}

@Composable
fun ScadKpiStat(label: String, count: Int, color: Color, modifier: Modifier) {
    Column(modifier) {
        AppCard {
            Column {
                Text(count.toString(), color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(label, color = Brand.subtle, fontSize = 12.sp)
            }
        }
    }
}
