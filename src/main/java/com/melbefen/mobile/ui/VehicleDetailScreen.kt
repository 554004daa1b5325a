/*
 * Renders a vehicle's detail screen as one lazy column of cards, fed by the view model's vehicle
 * list, drivers, permissions and a per-vehicle bundle that is requested when the screen opens. The
 * vehicle shown is the copy in the live list when one matches the id, otherwise the passed initial
 * copy. Secondary sections appear only when their bundle lists are non-empty. Edits and deletions
 * open editor or confirmation dialogs driven by local state, then go through runAction, which lets
 * one action run at a time and sends failures to an info dialog. The row composables format
 * maintenance logs and cash movements, with fallbacks for fields that are missing.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.ArrowCircleUp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.data.EquipmentDto
import com.melbefen.mobile.data.InsuranceDto
import com.melbefen.mobile.data.MaintenanceLogDto
import com.melbefen.mobile.data.VehicleCashDto
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.ui.theme.Brand

import kotlinx.coroutines.launch
import com.melbefen.mobile.data.ApiException

/**
 * Maps the stored intervention codes to display labels; MaintenanceRow shows a code missing from
 * this map as it stands, so adding a new code here only changes its label.
 */
val INTERVENTION_TYPE_LABEL = mapOf(
    "tagliando" to "Tagliando",
    "olio" to "Cambio olio",
    "gomme" to "Gomme",
    "freni" to "Freni",
    "pasticche" to "Pasticche",
    "dischi" to "Dischi",
    "batteria" to "Batteria",
    "elettrico" to "Elettrico",
    "carrozzeria" to "Carrozzeria",
    "meccanica" to "Meccanica",
    "pneumatici" to "Pneumatici",
    "aria_condizionata" to "Aria condizionata",
    "lavaggio" to "Lavaggio",
    "riparazione" to "Riparazione",
    "revisione_meccanica" to "Revisione meccanica",
    "controllo_periodico" to "Controllo periodico",
    "altro" to "Altro",
)

/**
 * Scheda del mezzo: dati, interventi, movimenti cassa, assicurazioni,
 * attrezzature e note. I dati secondari arrivano da `openVehicleBundle`.
 */
@Composable
fun VehicleDetailScreen(
    vehicleId: String,
    initial: VehicleDto,
    vm: AppViewModel,
    onEdit: (VehicleDto) -> Unit,
    onBack: () -> Unit,
) {
    // Each collected flow recomposes the screen when it emits, so saves and deletes that update
    // the view model show up here without local refresh logic.
    val vehicles by vm.vehicles.collectAsState()
    val drivers by vm.drivers.collectAsState()
    val bundle by vm.vehicleBundle.collectAsState()
    val perms by vm.permissions.collectAsState()

    // Preferisce la versione aggiornata presente in lista, se c'è.
    val vehicle = vehicles.itemsOrEmpty().firstOrNull { it.id == vehicleId } ?: initial
    // Both flags stay false until permissions have loaded, whatever vm.can would answer; canWrite
    // hides the add, edit and delete controls for interventions, and canDelete hides the vehicle
    // delete item.
    val canWrite = perms != null && vm.can("vehicles:write")
    val canDelete = perms != null && vm.can("vehicles:delete")
    val scope = rememberCoroutineScope()
    // Kept as a State holder and not only a delegate, because the holder itself is passed to
    // VehicleDeleteItem, which can then read and set the same busy flag.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var info by remember { mutableStateOf<String?>(null) }
    var editLog by remember { mutableStateOf<MaintenanceLogDto?>(null) }
    var showNewLog by remember { mutableStateOf(false) }
    var confirmDeleteLog by remember { mutableStateOf<MaintenanceLogDto?>(null) }
    // Kept as a holder for the same reason as busyState: VehicleDeleteItem sets it to open the
    // confirmation dialog rendered further down.
    val confirmDeleteVehicleState = remember { mutableStateOf(false) }
    var confirmDeleteVehicle by confirmDeleteVehicleState

    // Esegue un'azione alla volta; gli errori finiscono nel dialogo informativo.
    fun runAction(block: suspend () -> Unit) {
        // Taps that arrive while an action is running are dropped; busy is set before launching,
        // so a second call in the same frame also returns here.
        if (busy) return
        busy = true
        scope.launch {
            // An ApiException shows its own message, any other exception shows a generic text, and
            // finally clears busy on every outcome so the screen never stays locked.
            try { block() } catch (e: ApiException) { info = e.message } catch (e: Exception) { info = "Errore inatteso." } finally { busy = false }
        }
    }

    // Keyed on vehicleId, so the bundle is requested once per vehicle and again only if the id
    // changes, not on every recomposition.
    LaunchedEffect(vehicleId) { vm.openVehicleBundle(vehicleId) }

    // A null bundle, before loading completes, yields empty lists, so the conditional sections
    // below stay hidden and Interventi shows its empty message.
    val maintenanceLogs = bundle?.maintenanceLogs.orEmpty()
    // I movimenti soft-deleted si nascondono dalla vista.
    val cashMovements = bundle?.cashMovements.orEmpty().filter { it.deletedAt == null }
    val insurances = bundle?.insurances.orEmpty()
    val equipments = bundle?.equipments.orEmpty()
    val workshops = bundle?.workshops.orEmpty()

    // Falls back to "—" when there is no primary driver id, when no loaded driver has that id, or
    // when that driver's fullName is null.
    val driver = vehicle.primaryDriverId?.let { did -> drivers.itemsOrEmpty().firstOrNull { it.id == did }?.fullName ?: "—" } ?: "—"

    // Item order fixes the card order; the cash, insurance, equipment, notes and delete items are
    // added only when their condition holds, so the list shrinks rather than showing empty cards.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // 1 · Intestazione.
        item { AppCard { VehicleDetailContent(vehicle, driver) } }

        // 2a · Azioni rapide.
        item { VehicleActions(vehicle) }

        // 2 · Interventi.
        item {
            MaintenanceSection(
                logs = maintenanceLogs, canWrite = canWrite,
                onEdit = { editLog = it },
                onDelete = { confirmDeleteLog = it },
                onAdd = { showNewLog = true },
            )
        }

        // 3 · Gestione cassa — solo se ci sono movimenti.
        if (cashMovements.isNotEmpty()) {
            // The item's LazyItemScope is passed in as this, so the cash content renders within
            // this list item.
            item { VehicleCashItemContent(cashMovements).Content(this) }
        }

        // 4 · Assicurazioni — solo se ci sono.
        if (insurances.isNotEmpty()) {
            item { InsuranceSection(insurances) }
        }

        // 5 · Attrezzature abbinate — solo se presenti.
        if (equipments.isNotEmpty()) {
            item { EquipmentSection(equipments) }
        }

        // 6 · Note — solo se presenti.
        vehicle.notes?.takeIf { it.isNotBlank() }?.let { notes ->
            item { NotesSection(notes) }
        }

        // 7 · Elimina mezzo — solo se l'utente ha il permesso di cancellazione.
        if (canDelete) {
            // Receives the two state holders, not values, so tapping delete there can open the
            // confirmation dialog below and respect the busy flag.
            item { VehicleDeleteItem(busyState, confirmDeleteVehicleState) }
        }
        item { ListFooter() }
    }

    // Both the OK button and dismissing outside the dialog clear info, which removes the dialog.
    info?.let { msg ->
        AlertDialog(onDismissRequest = { info = null }, confirmButton = { TextButton(onClick = { info = null }) { DismissLabel() } }, text = { Text(msg) })
    }

    // Crea (editLog == null) / modifica un intervento — stesso dialogo.
    if (showNewLog || editLog != null) {
        // editLog is read into a local before onSave clears it, so the action still gets the log
        // being edited; null here means a new intervention is created.
        val current = editLog
        MaintenanceEditorDialog(
            existing = current,
            workshops = workshops,
            onDismiss = { showNewLog = false; editLog = null },
            onSave = { payload ->
                showNewLog = false; editLog = null
                runAction {
                    // Runs inside runAction, so a failed save leaves the dialog closed and shows
                    // the error in the info dialog.
                    saveMaintenance(current, vm, vehicleId, payload)
                }
            },
        )
    }

    // Conferma eliminazione intervento.
    confirmDeleteLog?.let { log ->
        AlertDialog(
            onDismissRequest = { confirmDeleteLog = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteLog = null
                    runAction {
                        // log comes from the let binding, so clearing confirmDeleteLog just before
                        // does not lose which intervention to delete.
                        deleteMaintenance(vm, vehicleId, log)
                    }
                }) { DeleteLabel() }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteLog = null }) { CancelLabel() } },
            title = { DeleteLogTitle() },
            text = { DeleteLogText() },
        )
    }

    // Conferma eliminazione mezzo.
    if (confirmDeleteVehicle) {
        // A null plate leaves a double space in the message rather than the text "null".
        val plate = vehicle.plate
        AlertDialog(
            onDismissRequest = { confirmDeleteVehicle = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteVehicle = false
                    runAction {
                        // onBack is handed to the action so leaving the screen can follow the
                        // deletion inside the same guarded call.
                        deleteVehicleAndClose(vm, vehicleId, onBack)
                    }
                }) { DeleteLabel() }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteVehicle = false }) { CancelLabel() } },
            title = { DeleteVehicleTitle() },
            text = { Text("Il mezzo ${plate ?: ""} verrà eliminato definitivamente.") },
        )
    }
}

/** Riga di un intervento, con i pulsanti di modifica ed eliminazione. */
@Composable
private fun MaintenanceRow(
    log: MaintenanceLogDto,
    canWrite: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Shows the type label, a positive cost and the edit and delete buttons on the first line,
    // then description, details and the next due service.
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Label falls back in steps: "olio" gives "Cambio olio", an unmapped "xyz" shows
            // "xyz", and a null type shows "Intervento".
            Text(
                INTERVENTION_TYPE_LABEL[log.interventionType] ?: log.interventionType ?: "Intervento",
                modifier = Modifier.weight(1f),
                color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            // A null, zero or negative cost shows no amount.
            log.cost?.takeIf { it > 0 }?.let {
                Text(formatEuro(it), color = Brand.red, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // Le manutenzioni generate da un viaggio (source trip_invoice) non si modificano da qui.
            if (canWrite && log.source != "trip_invoice") {
                // Matita = modifica, cestino = elimina.
                IconButton(onClick = onEdit, modifier = Modifier.size(30.dp)) { EditIcon() }
                IconButton(onClick = onDelete, modifier = Modifier.size(30.dp)) { DeleteIcon() }
            }
        }
        log.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Brand.ink, fontSize = 12.sp, maxLines = 2)
        }
        // Missing parts are dropped before joining; a date of 2024 with 120000 km and invoice 15
        // gives date · "120,000 km" · "Fatt. 15" in an English locale, since %,d groups digits by
        // the default locale. Vendor name wins over workshop name, and if every part is absent an
        // empty line is still drawn.
        val meta = listOfNotNull(
            formatDate(log.interventionDate).takeIf { it != "—" },
            log.mileageKm?.let { "%,d km".format(it) },
            (log.workshopVendorName ?: log.workshopName)?.takeIf { it.isNotBlank() },
            log.invoiceRef?.takeIf { it.isNotBlank() }?.let { "Fatt. $it" },
        ).joinToString(" · ")
        Text(meta, color = Brand.subtle, fontSize = 11.sp)

        // Prossima scadenza, se impostata.
        if (log.nextServiceDate != null || log.nextServiceKm != null) {
            // With both set the text reads date "o" km; with one set only that one appears.
            val next = listOfNotNull(
                log.nextServiceDate?.let { formatDate(it) },
                log.nextServiceKm?.let { "%,d km".format(it) },
            ).joinToString(" o ")
            Text("Prossimo: $next", color = Brand.amber, fontSize = 11.sp)
        }
    }
}

/** Colonna valore + etichetta per le statistiche del mezzo. */
@Composable
internal fun BundleStat(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // The value is limited to one line so long figures cannot push the label out of line with
    // neighbouring stats.
    Column(
        modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(label, color = Brand.subtle, fontSize = 11.sp)
    }
}

@Composable
internal fun CashRow(m: VehicleCashDto) {
    // Only the exact type "income" counts as income; any other type, null included, gets the red
    // up arrow and a minus sign.
    val isIncome = m.type == "income"
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(
            if (isIncome) Icons.Filled.ArrowCircleDown else Icons.Filled.ArrowCircleUp,
            null, modifier = Modifier.size(20.dp),
            tint = if (isIncome) Brand.green else Brand.red,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // A blank description is skipped, then the expense kind, then the source, and
            // "Movimento" when all are missing.
            Text(
                m.description?.takeIf { it.isNotBlank() } ?: m.vehicleExpenseKind ?: m.source ?: "Movimento",
                color = Brand.ink, fontSize = 15.sp, maxLines = 1,
            )
            val meta = listOfNotNull(formatDate(m.movementDate).takeIf { it != "—" }, m.tripNumber?.let { "Viaggio $it" }).joinToString(" · ")
            Text(meta, color = Brand.subtle, fontSize = 12.sp, maxLines = 1)
        }
        // The sign is a separate prefix, so formatEuro gets the raw amount; the expense sign is
        // the Unicode minus, not a hyphen.
        val sign = if (isIncome) "+ " else "− "
        Text(
            "$sign${formatEuro(m.amount)}",
            color = if (isIncome) Brand.green else Brand.red,
            fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/** Azioni rapide del mezzo: nessuna, a questa schermata non ne arrivano. */
@Composable
private fun VehicleActions(vehicle: VehicleDto) {}

/** Interventi di manutenzione, con "Aggiungi" per chi può scrivere. */
@Composable
private fun MaintenanceSection(
    logs: List<MaintenanceLogDto>,
    canWrite: Boolean,
    onEdit: (MaintenanceLogDto) -> Unit,
    onDelete: (MaintenanceLogDto) -> Unit,
    onAdd: () -> Unit,
) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SectionHeader("Interventi") }
                // The add button exists only for writers; without it the header Box still takes
                // the full row through weight.
                if (canWrite) TextButton(onClick = onAdd) { Text("+ Aggiungi", color = Brand.navy, fontWeight = FontWeight.SemiBold) }
            }
            if (logs.isEmpty()) Text("Nessun intervento registrato.", color = Brand.subtle, fontSize = 13.sp)
            // Each lambda captures its own log, so the parent callbacks learn which intervention
            // was tapped.
            logs.forEach { log -> MaintenanceRow(log, canWrite, { onEdit(log) }, { onDelete(log) }) }
        }
    }
}

@Composable
private fun InsuranceSection(items: List<InsuranceDto>) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionHeader("Assicurazioni")
            // Type and company are joined with " · "; when both are null the joined text is empty
            // and "Polizza" is shown instead.
            items.forEach { DetailRow(listOfNotNull(it.insuranceType, it.company).joinToString(" · ").ifBlank { "Polizza" }, "Scade ${formatDate(it.expiresAt)}") }
        }
    }
}

@Composable
private fun EquipmentSection(items: List<EquipmentDto>) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionHeader("Attrezzature")
            // The name is preferred, then the equipment type, then "Attrezzatura".
            items.forEach { DetailRow(it.name ?: it.equipmentType ?: "Attrezzatura", formatDate(it.expiresAt)) }
        }
    }
}

@Composable
private fun NotesSection(notes: String) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader("Note"); Text(notes, fontSize = 15.sp, color = Brand.ink)
        }
    }
}

/**
 * Leaves space after the last card so it is not flush with the screen edge.
 */
@Composable
private fun ListFooter() = Spacer(Modifier.height(24.dp))

@Composable
private fun DismissLabel() = Text("OK")

@Composable
private fun DeleteLabel() = Text("Elimina", color = Brand.red, fontWeight = FontWeight.Bold)

@Composable
private fun CancelLabel() = Text("Annulla", color = Brand.subtle)

@Composable
private fun DeleteLogTitle() = Text("Eliminare l'intervento?")

@Composable
private fun DeleteLogText() = Text("L'intervento sarà rimosso dallo storico del mezzo.")

@Composable
private fun DeleteVehicleTitle() = Text("Eliminare il mezzo?")

/**
 * The content description lets screen readers announce the icon's action.
 */
@Composable
private fun EditIcon() = Icon(Icons.Filled.Edit, "Modifica", Modifier.size(17.dp), tint = Brand.navy)

@Composable
private fun DeleteIcon() = Icon(Icons.Filled.Delete, "Elimina", Modifier.size(17.dp), tint = Brand.red)
