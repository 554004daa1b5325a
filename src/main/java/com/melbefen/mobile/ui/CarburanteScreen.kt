/*
 * Lists the fuel tanks and lets users with fuel:write create, edit, fill and delete them. It also
 * records vehicle refuels and shows a tank's movement history. CarburanteScreen loads the tanks
 * from the view model and keeps one remembered state per sheet or dialog. The card callbacks only
 * set that state. Each sheet is composed after the list while its state is set, and clears it
 * through its onDismiss. The fill and refuel sheets parse their number text on every recomposition
 * to drive canSave and the computed amount.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.FuelTankDto
import com.melbefen.mobile.data.FuelTankMovementsResponse
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// ── Carburante: cisterne, carichi, rifornimenti dei mezzi, storico ───────────

val FUEL_TYPE_OPTIONS: List<Pair<String, String>> = listOf("diesel" to "Gasolio", "adblue" to "AdBlue", "benzina" to "Benzina")

/**
 * The first value is what RefuelSheet compares with "tank" to decide whether a tank must be chosen
 * before saving.
 */
private val REFUEL_SOURCE_OPTIONS = listOf("tank" to "Cisterna aziendale", "station" to "Distributore")

/**
 * These are labels for history rows. A movement type missing from this map is shown as its raw
 * value, or "—" when it is null.
 */
private val TANK_MOVEMENT_LABEL = mapOf("fill" to "Carico", "withdrawal" to "Prelievo", "adjust" to "Rettifica")

/**
 * Trims the text and treats a comma as the decimal point, so " 12,5 " gives 12.5. Empty or
 * unparsable text such as "1.234,5" gives null instead of throwing.
 */
fun numOrNull(s: String): Double? = s.trim().replace(",", ".").toDoubleOrNull()

/**
 * Formats litres with Italian grouping and no decimals, so 1234.6 becomes "1.235 L". Null is shown
 * as "0 L".
 */
private fun liters(v: Double?): String = String.format(Locale.ITALIAN, "%,.0f L", v ?: 0.0)

@Composable
fun CarburanteScreen(vm: AppViewModel, onOpen: (FuelTankDto) -> Unit) {
    val scope = rememberCoroutineScope()
    val state by vm.fuelTanks.collectAsState()
    val vehicles by vm.vehicles.collectAsState()
    // Keyed on Unit, so the load runs once each time the screen enters composition. The retry
    // below calls it again with true.
    LaunchedEffect(Unit) { vm.loadFuelTanks() }
    // Read on each composition. When it is false, the cards and the empty-state item are built
    // without their write actions.
    val canWrite = vm.can("fuel:write")
    // Each sheet or dialog below is driven by one of these states. Create and refuel use a flag,
    // while edit, fill and delete use a tank. False or null means closed.
    val creatingTank = remember { mutableStateOf(false) }
    val refueling = remember { mutableStateOf(false) }
    val editingTank = remember { mutableStateOf<FuelTankDto?>(null) }
    val fillingTank = remember { mutableStateOf<FuelTankDto?>(null) }
    val pendingDelete = remember { mutableStateOf<FuelTankDto?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    // The same list feeds the tank cards and the tank choices offered by RefuelSheet.
    val tanks = state.itemsOrEmpty()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { CisterneHeaderItem(canWrite, vehicles.itemsOrEmpty().isNotEmpty(), creatingTank, refueling).invoke(this) }
        // The message of a failed delete sits at the top of the list until the next delete attempt
        // clears it.
        actionError.value?.let { item { Text(it, color = Brand.red, fontSize = 13.sp) } }
        // Failed shows a retry and any state that is not Ready shows a spinner. Ready shows either
        // the empty-state item or one card per tank.
        when (val s = state) {
            is UiState.Failed -> item { AnagInlineRetry(s.message) { vm.loadFuelTanks(true) } }
            !is UiState.Ready -> item { LoadingState() }
            else -> if (tanks.isEmpty()) item { EmptyTanksItem(canWrite, creatingTank).invoke(this) }
            else items(tanks.size) { i ->
                val tk = tanks[i]
                // Each card gets its tank together with the state holders that open its sheets and
                // its delete dialog, plus onOpen for the history.
                TankCard(tk, canWrite, EditTankAction(tk, editingTank), SelectFillingTankAction(tk, fillingTank),
                    PendingDeleteAction(tk, pendingDelete), OpenStoricoAction(onOpen, tk))
            }
        }
    }
    // Create and edit share one sheet, and a null editingTank means a new tank. Dismissing clears
    // both states, so the sheet closes whichever of them opened it.
    if (creatingTank.value || editingTank.value != null) {
        TankFormSheet(vm, editingTank.value) { creatingTank.value = false; editingTank.value = null }
    }
    fillingTank.value?.let { FillTankSheet(vm, it) { fillingTank.value = null } }
    // The current tank list is passed so the refuel sheet can offer the company tanks as a source.
    if (refueling.value) RefuelSheet(vm, tanks) { refueling.value = false }
    // pendingDelete and actionError are both cleared before the delete is launched. The dialog
    // therefore closes at once and any earlier error disappears while the delete runs.
    pendingDelete.value?.let { tk ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(onClick = { pendingDelete.value = null; actionError.value = null; scope.launch { DeleteTankAction(vm, tk, actionError)(this) } }) {
                    Text("Elimina", color = Brand.red, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Annulla", color = Brand.subtle) } },
            title = { Text("Eliminare ${tk.name}?") },
            text = { Text("L'operazione non è reversibile.") },
        )
    }
}

/**
 * Shows one tank and its level. Storico is always available, while fill, edit and delete are
 * rendered only when canWrite is true.
 */
@Composable
private fun TankCard(tk: FuelTankDto, canWrite: Boolean, onEdit: () -> Unit, onFill: () -> Unit, onDelete: () -> Unit, onStorico: () -> Unit) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tk.name, Modifier.weight(1f), color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (tk.isLow) StatusPill("Scorta bassa", Brand.red)
            }
            // The fuel code is shown through its label with a fallback to the raw code, so
            // "diesel" shows as "Gasolio".
            Text("${FUEL_TYPE_OPTIONS.toMap()[tk.fuelType] ?: tk.fuelType} · ${liters(tk.currentLiters)} su ${liters(tk.capacityLiters)}", color = Brand.subtle, fontSize = 13.sp)
            // The bar appears only when fillPercent is present. A value of 75 becomes progress
            // 0.75, and the bar turns red for a low tank.
            tk.fillPercent?.let { LinearProgressIndicator(progress = { it / 100f }, modifier = Modifier.fillMaxWidth(), color = if (tk.isLow) Brand.red else Brand.navy) }
            tk.alertThresholdLiters?.let { Text("Soglia ${liters(it)}", color = Brand.subtle, fontSize = 12.sp) }
            Row {
                TextButton(onClick = onStorico) { Text("Storico") }
                if (canWrite) {
                    TextButton(onClick = onFill) { Text("Carica") }
                    TextButton(onClick = onEdit) { Text("Modifica") }
                    TextButton(onClick = onDelete) { Text("Elimina", color = Brand.red) }
                }
            }
        }
    }
}

/**
 * Serves both create and edit. existing only seeds the initial field values, because remember
 * keeps them for as long as this sheet stays composed.
 */
@Composable
private fun TankFormSheet(vm: AppViewModel, existing: FuelTankDto?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val fuelType = remember { mutableStateOf(existing?.fuelType ?: "diesel") }
    // Numbers are edited as text, so an existing 1000.0 shows as "1000.0" and a missing value as
    // an empty field.
    val capacity = remember { mutableStateOf(existing?.capacityLiters?.toString() ?: "") }
    val current = remember { mutableStateOf(existing?.currentLiters?.toString() ?: "") }
    val threshold = remember { mutableStateOf(existing?.alertThresholdLiters?.toString() ?: "") }
    val notes = remember { mutableStateOf(existing?.notes ?: "") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Only a non-blank name enables saving. saving is set and the old error cleared before the
    // coroutine starts. The same states and onDismiss are then handed to saveTankForm.
    CreateScaffold(
        title = if (existing == null) "Nuova cisterna" else "Modifica cisterna",
        saving = saving.value,
        canSave = name.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch { saveTankForm(vm, existing, onDismiss, name, fuelType, capacity, threshold, notes, current, error, saving) }
        },
        saveLabel = if (existing == null) "Crea cisterna" else "Salva modifiche",
    ) {
        NameAndFuelTypeFields(name, fuelType).Content()
        CapacityAndLevelFields(capacity, existing, current).Content()
        ThresholdField(threshold).Content()
        NotesField(notes).Content()
    }
}

/** Carico della cisterna: litri, data, prezzo, fornitore, costo in cassa, note. */
@Composable
private fun FillTankSheet(vm: AppViewModel, tank: FuelTankDto, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val vendors by vm.vendors.collectAsState()
    val litersText = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val date = remember { mutableStateOf(LocalDate.now()) }
    val vendorId = remember { mutableStateOf("") }
    val toCash = remember { mutableStateOf(false) }
    val notes = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Parsed on every recomposition, so canSave and the displayed amount follow the typing.
    val litersVal = numOrNull(litersText.value)
    val priceVal = numOrNull(price.value)
    // An amount exists only when both numbers parse, so 500 litres at "1,6" gives 800.0. Otherwise
    // no amount is computed or sent.
    val amount = if (litersVal != null && priceVal != null) litersVal * priceVal else null
    // Saving needs a positive litre count. Input such as "0" or "-5" parses but keeps the save
    // disabled.
    CreateScaffold(
        title = "Carico ${tank.name}",
        saving = saving.value,
        canSave = litersVal != null && litersVal > 0,
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch {
                // The sheet is dismissed only after success. An ApiException shows its own message
                // and any other exception a generic one. saving is cleared in every case.
                try {
                    // litersVal was required by canSave. The optional price, amount, vendor and
                    // notes keys are added only when present.
                    vm.fillFuelTank(tank.id, buildJsonObject {
                        put("liters", JsonPrimitive(litersVal))
                        put("date", JsonPrimitive(isoDate(date.value)))
                        priceVal?.let { put("pricePerLiter", JsonPrimitive(it)) }
                        amount?.let { put("amountEur", JsonPrimitive(it)) }
                        vendorId.value.ifBlank { null }?.let { put("vendorId", JsonPrimitive(it)) }
                        // A cash movement is requested only when the toggle is on and an amount
                        // could be computed, so turning the toggle on without a price still sends
                        // false.
                        put("createCashMovement", JsonPrimitive(toCash.value && amount != null))
                        notes.value.trim().ifBlank { null }?.let { put("notes", JsonPrimitive(it)) }
                    })
                    onDismiss()
                } catch (e: ApiException) { error.value = e.message }
                catch (e: Exception) { error.value = "Errore inatteso." }
                finally { saving.value = false }
            }
        },
        saveLabel = "Registra carico",
    ) {
        FillTankAmountFields(litersText, price, date, amount)
        FillTankVendorField(vendors.itemsOrEmpty().map { it.id to it.displayLabel }, vendorId)
        FillTankCashToggle(toCash)
        FillTankNotesField(notes)
    }
}

/** Rifornimento di un mezzo, da cisterna aziendale o da distributore. */
@Composable
private fun RefuelSheet(vm: AppViewModel, tanks: List<FuelTankDto>, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val vehicles by vm.vehicles.collectAsState()
    val drivers by vm.drivers.collectAsState()
    val vehicleId = remember { mutableStateOf("") }
    val driverId = remember { mutableStateOf("") }
    val date = remember { mutableStateOf(LocalDate.now()) }
    val litersText = remember { mutableStateOf("") }
    val km = remember { mutableStateOf("") }
    // With no tanks the source starts as "station" and no tank is preselected. Otherwise the first
    // tank is preselected.
    val source = remember { mutableStateOf(if (tanks.isEmpty()) "station" else "tank") }
    val tankId = remember { mutableStateOf(tanks.firstOrNull()?.id ?: "") }
    val price = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val fullTank = remember { mutableStateOf(true) }
    val notes = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // isTank is passed to the form fields and also makes a tank choice mandatory in canSave.
    val isTank = source.value == "tank"
    val litersVal = numOrNull(litersText.value)
    val priceVal = numOrNull(price.value)
    val amountVal = numOrNull(amount.value)
    // A typed amount wins over the computed one. With the amount field empty, 40 litres at "1,8"
    // gives 72.0, but typing 70 makes it 70.0.
    val effectiveAmount = amountVal ?: if (litersVal != null && priceVal != null) litersVal * priceVal else null
    // Saving needs a vehicle and a positive litre count, plus a chosen tank when the source is the
    // company tank.
    CreateScaffold(
        title = "Rifornimento mezzo",
        saving = saving.value,
        canSave = vehicleId.value.isNotBlank() && litersVal != null && litersVal > 0 && (!isTank || tankId.value.isNotBlank()),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch {
                // The values parsed at this composition go to refuelSheetSave together with the
                // raw states, onDismiss, error and saving.
                refuelSheetSave(vm, onDismiss, litersVal, isTank, priceVal, effectiveAmount, vehicleId, driverId, date, km, fullTank, source, tankId, notes, error, saving)
            }
        },
        saveLabel = "Registra rifornimento",
    ) {
        RefuelVehicleDateFields(vehicles.itemsOrEmpty().map { it.id to (it.plate ?: it.id) }, vehicleId, date)
        RefuelDriverField(drivers.itemsOrEmpty().map { it.id to it.fullName }, driverId)
        // The chosen vehicle's last known km is shown as a hint. It is left empty when the lookup
        // or its currentKm gives null.
        RefuelFormFields(litersText, km, vm.vehicleById(vehicleId.value)?.currentKm?.let { "ultimo: $it" } ?: "", REFUEL_SOURCE_OPTIONS, source,
            isTank, tanks.map { it.id to it.name }, tankId, price, amount, amountVal, effectiveAmount, fullTank)
        RefuelNotesField(notes)
    }
}

/** Storico della cisterna: riepilogo e movimenti con la giacenza dopo ciascuno. */
@Composable
fun FuelTankStoricoScreen(vm: AppViewModel, tank: FuelTankDto) {
    val data = remember { mutableStateOf<FuelTankMovementsResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // This counter only serves as a LaunchedEffect key, so incrementing it from the retry runs the
    // load again.
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(tank.id, reload.value) {
        // Success clears the error. On any exception, data keeps its earlier value and the error
        // shows the message, or "Errore" when there is none.
        try { data.value = vm.fuelTankMovements(tank.id); error.value = null } catch (e: Exception) { error.value = e.message ?: "Errore" }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { SectionHeader("Storico ${tank.name}") }
        val d = data.value
        when {
            // The error check comes first, so a failed load hides an earlier result until a retry
            // succeeds.
            error.value != null -> item { AnagInlineRetry(error.value!!) { reload.value += 1 } }
            d == null -> item { LoadingState() }
            else -> {
                // The summary card appears only when the response includes a report.
                d.report?.let { r ->
                    item {
                        AppCard {
                            Column {
                                DetailRow("Carichi", "${r.fillsCount} · ${liters(r.totalIn)}")
                                DetailRow("Prelievi", "${r.withdrawalsCount} · ${liters(r.totalOut)}")
                                DetailRow("Costo carichi", formatEuro(r.totalFillCost))
                            }
                        }
                    }
                }
                // With no movements, the empty note is shown and the items call below adds
                // nothing.
                if (d.movements.isEmpty()) item { EmptyState("Nessun movimento.") }
                items(d.movements.size) { i ->
                    val m = d.movements[i]
                    // Only withdrawals count as outgoing. Fills, adjustments and unknown types all
                    // show a green plus sign.
                    val out = m.movementType == "withdrawal"
                    AppCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(TANK_MOVEMENT_LABEL[m.movementType] ?: (m.movementType ?: "—"), color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text(listOfNotNull(formatDate(m.movementDate), m.vehiclePlate, m.driverName, m.notes).joinToString(" · "), color = Brand.subtle, fontSize = 12.sp)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text((if (out) "− " else "+ ") + liters(m.liters), color = if (out) Brand.red else Brand.green, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                // Each row also shows the balance after that movement, exactly as
                                // the response gives it.
                                Text("giacenza ${liters(m.balanceAfter)}", color = Brand.subtle, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun FuelFootnote(text: String) = Text(text, color = Brand.subtle, fontSize = 12.sp)

/**
 * Opens a dropdown from the "Nuovo" button. Each item closes the menu before calling its callback,
 * and the refuel item is disabled when hasVehicles is false.
 */
@Composable
fun FuelNewMenu(hasVehicles: Boolean, onAddTank: () -> Unit, onRefuel: () -> Unit) {
    val open = remember { mutableStateOf(false) }
    Box {
        AnagNewButton("Nuovo") { open.value = true }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            DropdownMenuItem(text = { Text("Nuova cisterna") }, onClick = { open.value = false; onAddTank() })
            DropdownMenuItem(text = { Text("Rifornimento mezzo") }, enabled = hasVehicles, onClick = { open.value = false; onRefuel() })
        }
    }
}

/**
 * The add button appears only when canWrite is true.
 */
@Composable
fun EmptyTanksCard(canWrite: Boolean, onCreate: () -> Unit) {
    AppCard {
        Column {
            Text("Nessuna cisterna registrata.", color = Brand.subtle, fontSize = 14.sp)
            if (canWrite) TextButton(onClick = onCreate) { Text("Aggiungi cisterna") }
        }
    }
}
