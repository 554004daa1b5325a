/*
 * Builds the form for creating or editing a trip and hands its values to tripFormSave when the
 * user saves. It collects clients, vehicles, drivers, vendors and display preferences from the
 * view model's state flows and derives the picker lists from them. It seeds one State holder per
 * field from the optional existing trip. Each holder is read through a delegated var for the UI,
 * while the holders themselves go to tripFormSave and onVehiclePicked, so all of them read and
 * write the same values. After the scrolling column it shows three dialogs: the waypoint editor
 * (driven by showNewDraft and editingDraftIndex), on-the-fly entity creation (driven by
 * createKind) and errors (driven by errorMsg).
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.ui.theme.Brand
import java.util.Locale

// Form di creazione/modifica di un viaggio. Sezioni:
// identificativi · cliente/mezzo/autisti · tempistica · percorso · merce (ADR) ·
// tariffa (+ tariffario) · subvezione · note + link.
// Le entita' collegate si possono creare al volo (CreateEntityDialog).
private val PACKAGING_OPTIONS: List<Pair<String, String>> = listOf(
    "" to "—", "pallet" to "Pallet", "colli" to "Colli",
    "sfuso" to "Sfuso", "cisterna" to "Cisterna", "altro" to "Altro"
)
/**
 * The first value of each pair is the code stored in pricingType and the second is the label
 * SelectField shows.
 */
private val PRICING_OPTIONS: List<Pair<String, String>> = listOf(
    "" to "—", "flat" to "Forfait", "per_km" to "Al km",
    "per_hour" to "A ora", "per_ton" to "A tonnellata"
)

/**
 * A null initial means creation mode and a non-null one means edit mode. onSaved is never called
 * in this function; it is only passed through to tripFormSave, and onBack is wired to the
 * "Annulla" button.
 */
@Composable
fun TripFormScreen(
    initial: TripDto?,
    vm: AppViewModel,
    onSaved: (String, TripDto?) -> Unit,
    onBack: () -> Unit
) {
    // Every existing == null check below switches between create and edit behaviour: the button
    // labels, the waypoint section and the cargo prefill.
    val existing = initial
    // collectAsState recomposes the screen on each emission, so every list derived below is
    // rebuilt from the latest data.
    val clients by vm.clients.collectAsState()
    val vehicles by vm.vehicles.collectAsState()
    val drivers by vm.drivers.collectAsState()
    val vendors by vm.vendors.collectAsState()
    val prefs by vm.displayPrefs.collectAsState()
    val scope = rememberCoroutineScope()

    val clientList = clients.itemsOrEmpty(); val vehicleList = vehicles.itemsOrEmpty()
    // Trailers are vehicles whose vehicleType is exactly "rimorchio" or "semirimorchio". The
    // filter on the next line keeps all the others, including vehicles with a null type, because
    // null !in the list is true.
    val trailerList = vehicleList.filter { it.vehicleType in listOf("rimorchio", "semirimorchio") }
    val motrici = vehicleList.filter { it.vehicleType !in listOf("rimorchio", "semirimorchio") }
    // The sortedByDescending chain applies only to vendorList. Vendors with isCarrier == true come
    // first, while false and null both sort after them; the sort is stable, so each group keeps
    // its loaded order.
    val driverList = drivers.itemsOrEmpty(); val vendorList = vendors.itemsOrEmpty()
        // I vettori per primi.
        .sortedByDescending { v -> v.isCarrier == true }
    // Trailer options are keyed by plate, not id, and are passed to the waypoint editor. A missing
    // plate becomes "—", and the label is plate plus brand, trimmed: plate "AB123CD" with a null
    // brand gives the label "AB123CD".
    val trailerOptions = trailerList.map { it.plate.let { p -> (p ?: "—") to (((p ?: "—") + " " + (it.brand ?: "")).trim()) } }
    // When a permission is missing, the matching picker receives onCreate = null instead of a
    // create action.
    val canCreateClient = vm.can("clients:write"); val canCreateVehicle = vm.can("vehicles:write")
    val canCreateDriver = vm.can("drivers:write"); val canCreateVendor = vm.can("vendors:write")

    // ── Stato del form ──
    val tripNumberState = rememberSaveable { mutableStateOf(existing?.tripNumber ?: "") }
    // Each field keeps both the State object and a delegated var. The var drives the widgets, and
    // the State object is what tripFormSave reads at click time.
    var tripNumber by tripNumberState
    val externalRefState = rememberSaveable { mutableStateOf(existing?.externalRef ?: "") }
    var externalRef by externalRefState
    // A new trip starts in status "draft".
    val statusState = rememberSaveable { mutableStateOf(existing?.status ?: "draft") }
    var status by statusState
    val clientIdState = rememberSaveable { mutableStateOf(existing?.clientId) }
    var clientId by clientIdState
    val vehicleIdState = rememberSaveable { mutableStateOf(existing?.vehicleId) }
    var vehicleId by vehicleIdState
    val trailerIdState = rememberSaveable { mutableStateOf(existing?.trailerId) }
    var trailerId by trailerIdState
    val driver1IdState = rememberSaveable { mutableStateOf(existing?.primaryDriverId) }
    var driver1Id by driver1IdState
    val driver2IdState = rememberSaveable { mutableStateOf(existing?.secondDriverId) }
    var driver2Id by driver2IdState
    // The pickup time prefers the scheduled time and falls back to the actual one only when the
    // scheduled one is null. This holder uses remember, not rememberSaveable, so it lives only as
    // long as the composition; the delivery time on the next lines follows the same rules.
    val pickupAtState = remember { mutableStateOf(isoToLocal(existing?.scheduledPickupAt ?: existing?.actualPickupAt)) }
    var pickupAt by pickupAtState
    val deliveryAtState = remember { mutableStateOf(isoToLocal(existing?.scheduledDeliveryAt ?: existing?.actualDeliveryAt)) }
    var deliveryAt by deliveryAtState
    // Merci: una riga, precompilata in modifica con i dati di testata,
    // altrimenti vuota.
    val cargoRows = remember {
        // The list always starts with exactly one row.
        mutableStateListOf<CargoRow>().apply {
            val c = existing
            // The existing trip's cargo is copied in if it has a non-blank description, a weight
            // or a volume. For example, weight 1200.0 alone gives the row ("", "1200.0", "",
            // packaging or ""). Otherwise an empty CargoRow is added.
            if (c != null && (!c.cargoDescription.isNullOrBlank() || c.cargoWeightKg != null || c.cargoVolumeM3 != null))
                add(CargoRow(c.cargoDescription ?: "", c.cargoWeightKg?.toString() ?: "",
                    c.cargoVolumeM3?.toString() ?: "", c.cargoPackaging ?: ""))
            else add(CargoRow())
        }
    }
    val isAdrState = rememberSaveable { mutableStateOf(existing?.isAdr ?: false) }
    var isAdr by isAdrState
    val adrClassState = rememberSaveable { mutableStateOf(existing?.adrClass ?: "") }
    var adrClass by adrClassState
    // Pallet counts, amounts and costs are held as text; stored numbers are turned into strings
    // here, and the text goes to tripFormSave.
    val palletLasciatiState = rememberSaveable { mutableStateOf(existing?.palletLasciati?.toString() ?: "") }
    var palletLasciati by palletLasciatiState
    val palletRitiratiState = rememberSaveable { mutableStateOf(existing?.palletRitirati?.toString() ?: "") }
    var palletRitirati by palletRitiratiState
    val pricingTypeState = rememberSaveable { mutableStateOf(existing?.pricingType ?: "") }
    var pricingType by pricingTypeState
    val pricingAmountState = rememberSaveable { mutableStateOf(existing?.pricingAmount?.toString() ?: "") }
    var pricingAmount by pricingAmountState
    val totalInvoiceState = rememberSaveable { mutableStateOf(existing?.totalInvoice?.toString() ?: "") }
    var totalInvoice by totalInvoiceState
    // The subcontracting checkbox starts checked only when the trip already has a subcontractor
    // vendor id. Unchecking it later does not clear subVendorId in this screen.
    val subvezioneState = rememberSaveable { mutableStateOf(existing?.subcontractorVendorId != null) }
    var subvezione by subvezioneState
    val subVendorIdState = rememberSaveable { mutableStateOf(existing?.subcontractorVendorId) }
    var subVendorId by subVendorIdState
    val subCostState = rememberSaveable { mutableStateOf(existing?.subcontractorCost?.toString() ?: "") }
    var subCost by subCostState
    val subInvoiceRefState = rememberSaveable { mutableStateOf(existing?.subcontractorInvoiceRef ?: "") }
    var subInvoiceRef by subInvoiceRefState
    val notesState = rememberSaveable { mutableStateOf(existing?.notes ?: "") }
    var notes by notesState
    val internalNotesState = rememberSaveable { mutableStateOf(existing?.internalNotes ?: "") }
    var internalNotes by internalNotesState
    // Links without a url are dropped, and a null label falls back to the url itself. Each entry
    // is stored as a label-to-url pair.
    val linksState = remember { mutableStateOf((existing?.externalLinks ?: emptyList()).mapNotNull { it.url?.let { u -> (it.label ?: u) to u } }) }
    var links by linksState
    // Tappe: in modifica si gestiscono dal dettaglio; in creazione si
    // costruisce qui un piano che viene salvato col viaggio.
    val draftWaypoints = remember { mutableStateListOf<DraftWaypoint>() }
    // A non-null index opens the editor on that draft waypoint, and showNewDraft opens it for a
    // new one. Both are cleared together when the editor closes.
    var editingDraftIndex by remember { mutableStateOf<Int?>(null) }
    var showNewDraft by remember { mutableStateOf(false) }
    // A non-null kind shows CreateEntityDialog for that kind of entity.
    var createKind by remember { mutableStateOf<CreateKind?>(null) }
    // busyState is passed to tripFormSave. While it is true, the save and cancel buttons are
    // disabled and the spinner is shown.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorMsgState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorMsgState

    // Tariffario (listino di cliente): si propone il tariffario del cliente
    // selezionato, con calcolo sui dati merce.
    val selectedClient = clientList.firstOrNull { it.id == clientId }
    // These are the tariffs of the currently selected client, recomputed whenever clientId
    // changes. The list is empty when no client is chosen or the id is not in the loaded list.
    val tariffs = selectedClient?.tariffs ?: emptyList()

    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp),
        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top
    ) {
        // ═══ Identificativi ══════════════════════════════════════════
        FormSection("Identificativi") {
            FormTextField("Numero viaggio", tripNumber, { tripNumber = it }, "auto se vuoto (es. 2026-001)")
            FormTextField("Rif. cliente", externalRef, { externalRef = it }, "es. ORD-2026-123")
            // Gli stati nascosti dalle preferenze sono esclusi, tranne
            // quello attuale.
            SelectField("Stato", TRIP_STATUS_ORDER
                .filter { !(prefs.tripStatusHidden.contains(it) && it != status) }
                .map { it to (TRIP_STATUS_LABEL[it] ?: it) }, status, { status = it })
        }

        // ═══ Cliente e risorse ═══════════════════════════════════════
        FormSection("Cliente e risorse") {
            // Choosing a client changes selectedClient and therefore which tariffs are listed in
            // the "Tariffa" section.
            EntityPickerField("Cliente *", clientList.map { it.id to it.name }, clientId,
                { clientId = it },
                onCreate = if (canCreateClient) ({ createKind = CreateKind.CLIENT }) else null)
            // A vehicle choice goes through onVehiclePicked rather than a plain setter. It
            // receives the full vehicleList and driver1IdState along with vehicleIdState, so it
            // can write the driver as well as the vehicle.
            EntityPickerField("Mezzo (motrice)", motrici.map { it.id to (((it.plate ?: "—")) + " " + (it.brand ?: "")).trim() },
                vehicleId, { onVehiclePicked(vehicleList, vehicleIdState, driver1IdState, it) }, true,
                onCreate = if (canCreateVehicle) ({ createKind = CreateKind.VEHICLE }) else null)
            EntityPickerField("Rimorchio", trailerList.map { it.id to (((it.plate ?: "—") + " " + (it.brand ?: "")).trim()) },
                trailerId, { trailerId = it }, true,
                onCreate = if (canCreateVehicle) ({ createKind = CreateKind.TRAILER }) else null)
            EntityPickerField("Autista", driverList.map { it.id to it.fullName }, driver1Id,
                { driver1Id = it }, true, onCreate = if (canCreateDriver) ({ createKind = CreateKind.DRIVER }) else null)
            // The second-driver list leaves out the current first driver. If the first driver is
            // later changed to the person already chosen as second, driver2Id is not cleared here.
            EntityPickerField("Secondo autista", driverList.filter { it.id != driver1Id }.map { it.id to it.fullName },
                driver2Id, { driver2Id = it }, true,
                onCreate = if (canCreateDriver) ({ createKind = CreateKind.DRIVER }) else null)
        }

        // ═══ Tempistica ══════════════════════════════════════════════
        FormSection("Tempistica") {
            DateTimeField("Data/ora carico", pickupAt, { pickupAt = it })
            DateTimeField("Data/ora consegna", deliveryAt, { deliveryAt = it })
        }

        // ═══ Percorso e mappa ════════════════════════════════════════
        FormSection("Percorso e mappa") {
            // Waypoints are planned here only when creating a trip. In edit mode only a note is
            // shown.
            if (existing == null) {
                // Creazione: il piano tappe (verra' salvato col viaggio).
                val withCoords = draftWaypoints.any { it.lat != null && it.lng != null }
                // The map preview appears only when at least one draft has both lat and lng.
                // toWaypointDto gets each draft's position index.
                if (withCoords) {
                    // Anteprima del percorso con le tappe geocodificate.
                    TripMapView(
                        draftWaypoints.mapIndexed { i, w -> w.toWaypointDto(i) }, null
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Up and down swap a row with its neighbour; the bounds checks make "up" on the
                // first row and "down" on the last do nothing. For example, [A, B, C] with "down"
                // on B (i = 1) becomes [A, C, B].
                draftWaypoints.forEachIndexed { i, w ->
                    DraftWaypointRow(i + 1, w,
                        onEdit = { editingDraftIndex = i },
                        onUp = { if (i > 0) { val t = draftWaypoints[i - 1]; draftWaypoints[i - 1] = w; draftWaypoints[i] = t } },
                        onDown = { if (i < draftWaypoints.size - 1) { val t = draftWaypoints[i + 1]; draftWaypoints[i + 1] = w; draftWaypoints[i] = t } },
                        onDelete = { draftWaypoints.removeAt(i) })
                }
                OutlinedButton({ showNewDraft = true }, Modifier.fillMaxWidth()) { Text("Aggiungi tappa") }
            } else {
                // Modifica: le tappe si gestiscono dal dettaglio viaggio.
                Text("Le tappe e la mappa di questo viaggio si gestiscono dal dettaglio (torna indietro dopo il salvataggio).",
                    color = Brand.subtle, fontSize = 13.sp)
            }
        }

        // ═══ Merce ═══════════════════════════════════════════════════
        FormSection("Merce") {
            // Each edit below replaces the row at index i with a copy. Writing into the snapshot
            // list triggers recomposition, whereas changing a field in place would not.
            cargoRows.forEachIndexed { i, row ->
                if (cargoRows.size > 1) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("Merce ${i + 1}", color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        TextButton({ cargoRows.removeAt(i) }) { Text("Rimuovi") }
                    }
                }
                FormTextField("Descrizione", row.description, { cargoRows[i] = row.copy(description = it) }, "es. Elettrodomestici")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) { FormTextField("Peso (kg)", row.weightKg, { cargoRows[i] = row.copy(weightKg = it) }, numeric = true) }
                    Column(Modifier.weight(1f)) { FormTextField("Volume (m³)", row.volumeM3, { cargoRows[i] = row.copy(volumeM3 = it) }, numeric = true) }
                }
                SelectField("Imballaggio", PACKAGING_OPTIONS, row.packaging, { cargoRows[i] = row.copy(packaging = it) })
                // The spacer goes only between rows, not after the last one.
                if (i < cargoRows.size - 1) Spacer(Modifier.height(4.dp))
            }
            OutlinedButton({ cargoRows.add(CargoRow()) }, Modifier.fillMaxWidth()) { Text("Aggiungi merce") }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unchecking ADR hides the class field but keeps the adrClass text in state.
                Checkbox(isAdr, { isAdr = it })
                Text("Merce ADR (pericolosa)", color = Brand.ink, fontSize = 14.sp)
            }
            if (isAdr) FormTextField("Classe ADR", adrClass, { adrClass = it }, "es. 3")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The pallet fields keep only digits: typing "12a-3" stores "123". Weight and
                // volume, by contrast, accept any text.
                Column(Modifier.weight(1f)) { FormTextField("Bancali lasciati", palletLasciati, { palletLasciati = it.filter { c -> c.isDigit() } }, numeric = true) }
                Column(Modifier.weight(1f)) { FormTextField("Bancali ritirati", palletRitirati, { palletRitirati = it.filter { c -> c.isDigit() } }, numeric = true) }
            }
        }

        // ═══ Tariffa ═════════════════════════════════════════════════
        FormSection("Tariffa") {
            SelectField("Tipo tariffazione", PRICING_OPTIONS, pricingType, { pricingType = it })
            FormTextField("Importo tariffa (€)", pricingAmount, { pricingAmount = it }, numeric = true)
            FormTextField("Totale fatturato (€)", totalInvoice, { totalInvoice = it }, numeric = true)
            // tariffAmount computes each tariff from the existing trip and the current cargo rows.
            // A null result is shown grey as "non applicabile".
            if (tariffs.isNotEmpty()) {
                // selectedClient is non-null here, because tariffs can only be non-empty when a
                // client was found.
                Text("Tariffario di " + selectedClient?.name, color = Brand.ink,
                    fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                tariffs.forEach { t ->
                    val amount = tariffAmount(existing, cargoRows, t)
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(t.name ?: "Tariffa", color = Brand.ink, fontSize = 13.sp)
                            Text(tariffUnitLabel(t) + (if (amount == null) " (non applicabile)" else " → " + formatEuro(amount)),
                                color = if (amount != null) Brand.green else Brand.subtle, fontSize = 12.sp)
                        }
                        // "Usa" appears only for a positive amount and overwrites totalInvoice.
                        // Locale.ROOT keeps a dot as the decimal separator on any device, so
                        // 1234.5 becomes "1234.50".
                        if (amount != null && amount > 0) {
                            TextButton({ totalInvoice = String.format(Locale.ROOT, "%.2f", amount) }) { Text("Usa") }
                        }
                    }
                }
            }
        }

        // ═══ Subvezione ══════════════════════════════════════════════
        FormSection("Subvezione (padroncino)") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(subvezione, { subvezione = it })
                Text("Viaggio eseguito da un sub-vettore esterno", color = Brand.ink, fontSize = 14.sp)
            }
            // When the box is unchecked, these fields are hidden but their values stay in state.
            if (subvezione) {
                // Carriers are prefixed with "● " and already sort first because of the vendor
                // ordering above.
                EntityPickerField("Sub-vettore *", vendorList.map { it.id to ((if (it.isCarrier == true) "● " else "") + it.displayLabel) },
                    subVendorId, { subVendorId = it },
                    onCreate = if (canCreateVendor) ({ createKind = CreateKind.VENDOR }) else null)
                FormTextField("Costo concordato (€)", subCost, { subCost = it }, numeric = true)
                FormTextField("Rif. fattura sub-vettore", subInvoiceRef, { subInvoiceRef = it }, "es. F2026-123")
            }
        }

        // ═══ Note e allegati ═════════════════════════════════════════
        FormSection("Note e allegati") {
            FormTextField("Note (visibili all'autista)", notes, { notes = it }, singleLine = false)
            FormTextField("Note interne", internalNotes, { internalNotes = it }, singleLine = false)
            // Removing a link rebuilds the list without index i and assigns it anew, which
            // recomposes the list.
            links.forEachIndexed { i, (label, url) ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("$label — $url", color = Brand.blue, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton({ links = links.filterIndexed { j, _ -> j != i } }) { Text("Rimuovi") }
                }
            }
            // This input state is keyed by its position inside the section's content, so it
            // survives recomposition and recreation.
            var newLabel by rememberSaveable { mutableStateOf("") }
            var newUrl by rememberSaveable { mutableStateOf("") }
            FormTextField("Etichetta link", newLabel, { newLabel = it }, "es. Ordine PDF")
            FormTextField("URL (https://…)", newUrl, { newUrl = it })
            // A blank label falls back to the url as typed, while the stored url is trimmed; both
            // inputs are cleared afterwards. The button is enabled only when the raw url text
            // starts with "http", which also covers "https", so leading spaces keep it disabled.
            OutlinedButton({ links = links + ((newLabel.ifBlank { newUrl }) to newUrl.trim()); newLabel = ""; newUrl = "" },
                enabled = newUrl.startsWith("http")) { Text("Aggiungi link") }
        }

        // The save button below hands tripFormSave the State holders rather than their values, so
        // it can read the latest input and set busy and error itself.
        Spacer(Modifier.height(16.dp))

        // ═══ Azioni ══════════════════════════════════════════════════
        Button(onClick = { tripFormSave(scope, clientIdState, errorMsgState, busyState, vm, existing, draftWaypoints, onSaved, tripNumberState, externalRefState, statusState, vehicleIdState, trailerIdState, driver1IdState, driver2IdState, pickupAtState, deliveryAtState, cargoRows, isAdrState, adrClassState, pricingTypeState, pricingAmountState, totalInvoiceState, subvezioneState, subVendorIdState, subCostState, subInvoiceRefState, notesState, internalNotesState, linksState, palletLasciatiState, palletRitiratiState) },
            enabled = !busy, modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.navy, contentColor = Color.White,
                disabledContainerColor = Brand.navy.copy(alpha = 0.6f), disabledContentColor = Color.White)
        ) {
            // While busy, the button shows a spinner and enabled = !busy blocks a second tap from
            // starting another save.
            if (busy) { CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
            Text(if (busy) (if (existing == null) "Creazione…" else "Salvataggio…") else (if (existing == null) "Crea viaggio" else "Salva modifiche"),
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // Cancel is also disabled while a save is running.
            TextButton(onBack, enabled = !busy) { Text("Annulla") }
        }
        Spacer(Modifier.height(24.dp))
    }

    // Editor di una tappa del piano (nuova o esistente).
    if (showNewDraft || editingDraftIndex != null) {
        // The index is captured when the dialog is composed. Confirming replaces the draft at that
        // index, or appends when idx is null; both confirm and dismiss clear both flags.
        val idx = editingDraftIndex
        WaypointEditorDialog(idx?.let { draftWaypoints[it] }, vm, trailerOptions,
            { showNewDraft = false; editingDraftIndex = null },
            { draft ->
                if (idx != null) draftWaypoints[idx] = draft else draftWaypoints.add(draft)
                showNewDraft = false; editingDraftIndex = null
            })
    }

    // Creazione al volo di un'entita' collegata: la nuova viene selezionata.
    createKind?.let { kind ->
        CreateEntityDialog(kind, vm, { createKind = null }, { id ->
            when (kind) {
                // The newly created entity is selected in the matching field.
                CreateKind.CLIENT -> clientId = id
                // A new vehicle goes through the same onVehiclePicked path as a picked one.
                CreateKind.VEHICLE -> onVehiclePicked(vehicleList, vehicleIdState, driver1IdState, id)
                CreateKind.TRAILER -> trailerId = id
                // A new driver fills the first-driver slot if it is empty; otherwise it replaces
                // the second driver.
                CreateKind.DRIVER -> if (driver1Id == null) driver1Id = id else driver2Id = id
                CreateKind.VENDOR -> subVendorId = id
                else -> {}
            }
            // createKind is reset after a selection, closing the dialog; dismissing resets it too.
            createKind = null
        })
    }

    // tripFormSave writes errorMsgState. Any non-null message shows this dialog, and both OK and
    // dismiss clear it.
    errorMsg?.let { msg ->
        AlertDialog(
            onDismissRequest = { errorMsg = null },
            confirmButton = { TextButton({ errorMsg = null }) { Text("OK") } },
            text = { Text(msg) }
        )
    }
}
