/*
 * Rental contracts UI in Compose: a searchable, status-filtered list, a read-only detail view, and
 * one form that both creates and edits a contract. The list and the detail view read the view
 * model's rentals flow. The form keeps every field as local state, builds a JSON payload on save,
 * hands it to saveRental, and closes only when the result carries no error. Times are shown and
 * edited as Rome local time and sent as ISO strings with an offset. A quick-create dialog for a
 * client or vehicle writes the new id back into the matching picker.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.RentalDto
import com.melbefen.mobile.data.RentalRow
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pairs of stored status code and Italian label. The code is what is filtered on and saved; the
 * label is only displayed. The list order is also the order of the filter menu.
 */
val RENTAL_STATUS_OPTIONS = listOf(
    "prenotato" to "Prenotato", "in_corso" to "In corso", "concluso" to "Concluso", "annullato" to "Annullato",
)

/**
 * Deposit status codes with their labels; "none" is also the form's default for a new contract.
 */
val DEPOSIT_STATUS_OPTIONS = listOf(
    "none" to "Nessuno", "held" to "Trattenuto", "returned" to "Restituito",
)

/**
 * Looks up the label by code and falls back to the raw code, so "in_corso" shows as "In corso"
 * while an unlisted code such as "sospeso" is shown unchanged.
 */
fun rentalStatusLabel(status: String): String = RENTAL_STATUS_OPTIONS.firstOrNull { it.first == status }?.second ?: status

/**
 * Menu entries for the status filter. A leading null entry labelled "Tutti" removes the filter,
 * and every pick also closes the menu by clearing statusOpen.
 */
@Composable
fun ColumnScope.FilterMenuContent(statusFilter: MutableState<String?>, statusOpen: MutableState<Boolean>) {
    (listOf(null to "Tutti") + RENTAL_STATUS_OPTIONS).forEach { (id, label) ->
        DropdownMenuItem(text = { Text(label) }, onClick = { statusFilter.value = id; statusOpen.value = false })
    }
}

/**
 * Parses a server timestamp with offset and converts it to Rome wall-clock time, so "…T07:00Z"
 * becomes 09:00 under summer time. A null or unparseable string yields null instead of throwing.
 */
private fun rentalTime(raw: String?): LocalDateTime? =
    raw?.let { runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.of("Europe/Rome")).toLocalDateTime() }.getOrNull() }

/**
 * Inverse of rentalTime: the picked wall-clock time is read as Rome local time and printed with
 * its offset. For example, 09:00 goes out as …T09:00+02:00 under summer time and …T09:00+01:00
 * under winter time; null stays null.
 */
private fun rentalIso(dt: LocalDateTime?): String? = dt?.atZone(ZoneId.of("Europe/Rome"))?.toOffsetDateTime()?.toString()

/**
 * Thin wrappers that forward to the shared date and date-time fields, where a null value means the
 * field is empty.
 */
@Composable
fun RentOptionalDateRow(label: String, date: LocalDate?, onDateChange: (LocalDate?) -> Unit) = DateField(label, date, onDateChange)

@Composable
fun RentOptionalDateTimeRow(label: String, value: LocalDateTime?, onChange: (LocalDateTime?) -> Unit) = DateTimeField(label, value, onChange)

/** Elenco contratti di noleggio: ricerca, filtro per stato, "+ Noleggio". */
@Composable
fun NoleggiScreen(vm: AppViewModel, onOpen: (RentalRow) -> Unit) {
    // Keyed on Unit, so the load is requested once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.loadRentals() }
    val state by vm.rentals.collectAsState()
    val query = remember { mutableStateOf("") }
    val statusFilter = remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    // A row passes when it matches the status filter (null means any) and the trimmed query
    // occurs, ignoring case, in any of its non-null text fields; for example, query " n-7 "
    // matches contract "N-7". An empty query is contained in every string, so a blank search keeps
    // every row that has at least one of these fields.
    val shown = state.itemsOrEmpty().filter { r ->
        (statusFilter.value == null || r.rental.status == statusFilter.value) &&
            listOfNotNull(r.rental.contractNumber, r.vehicleLabel, r.clientLabel, r.rental.driverName)
                .any { it.contains(query.value.trim(), ignoreCase = true) }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SearchField(query.value, { query.value = it }, "Cerca contratto, targa, cliente…", false) }
                // The create button is drawn only with rentals:write permission. It just raises
                // the local flag that shows the form below the list.
                if (vm.can("rentals:write")) {
                    Spacer(Modifier.width(8.dp))
                    AnagNewButton("Noleggio") { creating = true }
                }
            }
        }
        item { FilterChipsItem(statusFilter).apply { invoke() } }
        // Failed shows an inline retry, and any other non-Ready state shows a spinner. Ready shows
        // either the rows or, when the filtered list is empty (including when there are no rentals
        // at all), an item that resets the filters.
        when (val s = state) {
            is UiState.Failed -> item { RentalsRetryItem(s, vm).apply { invoke() } }
            !is UiState.Ready -> item { LoadingState() }
            else -> if (shown.isEmpty()) item { RentalsEmptyFilteredItem(query, statusFilter).apply { invoke() } }
            else items(shown.size, contentType = NoleggiScreenItemsContentType(NoleggiScreenItemsDefaultContentType, shown)) { i ->
                val r = shown[i]
                AppCard(onClick = OpenRentalAction(onOpen, r)) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A missing contract number is shown as a dash.
                            Text(r.rental.contractNumber ?: "—", fontWeight = FontWeight.Bold, color = Brand.ink, modifier = Modifier.weight(1f))
                            StatusPill(rentalStatusLabel(r.rental.status), Brand.navy)
                        }
                        Text(r.vehicleLabel, color = Brand.ink, fontSize = 14.sp)
                        r.clientLabel?.let { Text(it, color = Brand.subtle, fontSize = 13.sp) }
                    }
                }
            }
        }
    }
    // Create mode: no existing contract is passed, so no delete action is offered, and both
    // dismiss and the deleted callback just hide the form.
    if (creating) RentalForm(vm, null, { creating = false }, { creating = false })
}

/** Dettaglio del contratto; la matita in alto apre il modulo di modifica (con "Elimina"). */
@Composable
fun RentalDetailScreen(row: RentalRow, vm: AppViewModel, onBack: () -> Unit, editing: Boolean, onCancelEditing: () -> Unit) {
    val rentals by vm.rentals.collectAsState()
    // Prefers the copy in the shared rentals list, matched by id, so changes that reach that list
    // show here. If no match is found, the row passed in is shown.
    val r = rentals.itemsOrEmpty().firstOrNull { it.rental.id == row.rental.id } ?: row
    val x = r.rental
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(x.contractNumber ?: "—", fontWeight = FontWeight.Bold, color = Brand.ink, fontSize = 20.sp, modifier = Modifier.weight(1f))
                    StatusPill(rentalStatusLabel(x.status), Brand.navy)
                }
                DetailRow("Mezzo", r.vehicleLabel)
                DetailRow("Cliente", r.clientLabel ?: "—")
                x.driverName?.let { DetailRow("Conducente", it) }
                DetailRow("Ritiro", formatDateTime(x.pickupAt))
                DetailRow("Riconsegna prevista", formatDateTime(x.returnDueAt))
                // The actual return row appears only once returnedAt is set.
                x.returnedAt?.let { DetailRow("Riconsegna effettiva", formatDateTime(it)) }
                DetailRow("Tariffa giornaliera", formatEuro(x.dailyRate))
                DetailRow("Totale", formatEuro(x.totalAmount))
                DetailRow("Deposito", formatEuro(x.depositAmount))
            }
        }
        // The notes card is drawn only when the notes are non-null and not blank.
        x.notes?.takeIf { it.isNotBlank() }?.let { AppCard { Column { SectionHeader("Note"); Text(it, color = Brand.ink) } } }
    }
    // After a delete the form is closed first and navigation then goes back, since the contract no
    // longer exists.
    if (editing) RentalForm(vm, x, onCancelEditing, { onCancelEditing(); onBack() })
}

/**
 * Create/edit form: existing == null selects create mode, and the title, save label and delete
 * option all switch on it.
 */
@Composable
private fun RentalForm(vm: AppViewModel, existing: RentalDto?, onDismiss: () -> Unit, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val clients by vm.clients.collectAsState()
    val vehicles by vm.vehicles.collectAsState()
    // Each field is seeded once from the existing contract. remember has no key, so a later change
    // to existing does not reset what the user has typed. Numbers are held as text and parsed only
    // on save.
    val contractNumber = remember { mutableStateOf(existing?.contractNumber ?: "") }
    // New contracts start as "prenotato".
    val status = remember { mutableStateOf(existing?.status ?: "prenotato") }
    val contractSigned = remember { mutableStateOf(existing?.contractSigned ?: false) }
    val clientId = remember { mutableStateOf(existing?.clientId ?: "") }
    val driverName = remember { mutableStateOf(existing?.driverName ?: "") }
    val driverPhone = remember { mutableStateOf(existing?.driverPhone ?: "") }
    val driverLicenseNumber = remember { mutableStateOf(existing?.driverLicenseNumber ?: "") }
    val driverLicenseExpiresAt = remember { mutableStateOf(parseDate(existing?.driverLicenseExpiresAt)) }
    val vehicleId = remember { mutableStateOf(existing?.vehicleId ?: "") }
    val pickupAt = remember { mutableStateOf(rentalTime(existing?.pickupAt)) }
    val kmOut = remember { mutableStateOf(existing?.kmOut?.toString() ?: "") }
    val fuelOutPercent = remember { mutableStateOf(existing?.fuelOutPercent?.toString() ?: "") }
    val damagesOut = remember { mutableStateOf(existing?.damagesOut ?: "") }
    val dailyRate = remember { mutableStateOf(existing?.dailyRate?.toString() ?: "") }
    val totalAmount = remember { mutableStateOf(existing?.totalAmount?.toString() ?: "") }
    val depositAmount = remember { mutableStateOf(existing?.depositAmount?.toString() ?: "") }
    val depositStatus = remember { mutableStateOf(existing?.depositStatus ?: "none") }
    val returnDueAt = remember { mutableStateOf(rentalTime(existing?.returnDueAt)) }
    val returnedAt = remember { mutableStateOf(rentalTime(existing?.returnedAt)) }
    val kmIn = remember { mutableStateOf(existing?.kmIn?.toString() ?: "") }
    val fuelInPercent = remember { mutableStateOf(existing?.fuelInPercent?.toString() ?: "") }
    val damagesIn = remember { mutableStateOf(existing?.damagesIn ?: "") }
    val notes = remember { mutableStateOf(existing?.notes ?: "") }
    // Non-null while the quick-create dialog for a client or vehicle is open.
    val createKind = remember { mutableStateOf<CreateKind?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Saving is allowed as soon as a vehicle is picked; every other field may be empty.
    CreateScaffold(
        title = if (existing == null) "Nuovo noleggio" else "Modifica noleggio",
        saving = saving.value,
        canSave = vehicleId.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            val payload = buildJsonObject {
                // A blank contract number is left out of the body rather than sent as an empty
                // string.
                contractNumber.value.trim().takeIf { it.isNotBlank() }?.let { put("contractNumber", it) }
                put("status", status.value)
                put("contractSigned", contractSigned.value)
                // No client picked is sent as JSON null. The driver fields below are sent trimmed,
                // even when empty.
                put("clientId", clientId.value.ifBlank { null })
                put("driverName", driverName.value.trim())
                put("driverPhone", driverPhone.value.trim())
                put("driverLicenseNumber", driverLicenseNumber.value.trim())
                put("driverLicenseExpiresAt", driverLicenseExpiresAt.value?.toString())
                put("vehicleId", vehicleId.value)
                put("pickupAt", rentalIso(pickupAt.value))
                // Non-integer text becomes null: "12500" gives 12500, while "12.5" or an empty
                // field gives null.
                put("kmOut", kmOut.value.toIntOrNull())
                put("fuelOutPercent", fuelOutPercent.value.toIntOrNull())
                put("damagesOut", damagesOut.value)
                put("returnDueAt", rentalIso(returnDueAt.value))
                put("returnedAt", rentalIso(returnedAt.value))
                put("kmIn", kmIn.value.toIntOrNull())
                put("fuelInPercent", fuelInPercent.value.toIntOrNull())
                put("damagesIn", damagesIn.value)
                // Accepts a comma as decimal separator: "45,50" becomes "45.50" and then 45.5. A
                // thousands separator breaks parsing: "1.234,5" becomes "1.234.5" and then null.
                put("dailyRate", dailyRate.value.replace(',', '.').toDoubleOrNull())
                put("totalAmount", totalAmount.value.replace(',', '.').toDoubleOrNull())
                put("depositAmount", depositAmount.value.replace(',', '.').toDoubleOrNull())
                put("depositStatus", depositStatus.value)
                put("notes", notes.value)
            }
            scope.launch {
                // existing?.id is null in create mode. Any exception is caught and its message
                // shown, and saving is cleared on both paths.
                val res = runCatching { vm.saveRental(existing?.id, payload) }
                saving.value = false
                // A result whose error is non-null keeps the form open and shows that text; only
                // an error-free result closes it.
                res.onSuccess { if (it.error == null) onDismiss() else error.value = it.error }
                    .onFailure { error.value = it.message ?: "Errore" }
            }
        },
        saveLabel = if (existing == null) "Crea noleggio" else "Salva modifiche",
        deleteContent = if (existing != null && vm.can("rentals:delete")) {
            // Delete is offered only when editing an existing contract and the user has
            // rentals:delete.
            @Composable {
                DeleteEntityRow("Elimina noleggio", saving) {
                    scope.launch {
                        // On success, closing is left to the caller through onDeleted. On failure,
                        // saving is cleared and the message shown.
                        runCatching { vm.deleteRental(existing.id) }
                            .onSuccess { onDeleted() }.onFailure { saving.value = false; error.value = it.message ?: "Errore" }
                    }
                }
            }
        } else null,
    ) {
        FormSection("Contratto e cliente") {
            // Clients are offered as id-name pairs, and the trailing call invokes what the helper
            // returns.
            RentalFormSheetClientFields(contractNumber, status, contractSigned, clients.itemsOrEmpty().map { it.id to it.name },
                clientId, vm.can("clients:write"), driverName, driverPhone, driverLicenseNumber, createKind, driverLicenseExpiresAt)()
        }
        FormSection("Mezzo e ritiro") {
            // Vehicles are labelled by plate, falling back to the id when the plate is null.
            RentalFormSheetVehicleFields(vehicles.itemsOrEmpty().map { it.id to (it.plate ?: it.id) }, vehicleId,
                vm.can("vehicles:write"), kmOut, fuelOutPercent, damagesOut, createKind, pickupAt)()
        }
        FormSection("Tariffe e deposito") { rememberRentalFormRatesSection(dailyRate, totalAmount, depositAmount, depositStatus)() }
        FormSection("Riconsegna") { rememberRentalFormReturnSection(returnDueAt, returnedAt, kmIn, fuelInPercent, damagesIn)() }
        FormSection("Note") { rememberRentalFormNotesSection(notes)() }
    }
    // The dialog's new id goes to clientId for CLIENT and to vehicleId for any other kind, then
    // the dialog is closed. A vehicle picked this way also enables saving.
    createKind.value?.let { kind ->
        CreateEntityDialog(kind, vm, { createKind.value = null }) { id ->
            if (kind == CreateKind.CLIENT) clientId.value = id else vehicleId.value = id
            createKind.value = null
        }
    }
}
