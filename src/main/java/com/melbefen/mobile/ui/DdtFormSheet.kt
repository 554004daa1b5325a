/*
 * Holds the DDT form: option lists, helpers that turn numbers, addresses, clients and vendors into
 * form values, and the sheet composable that owns every field. DdtFormSheet seeds one remembered
 * state per field from the existing document, or from defaults for a new one. It passes those
 * states to section composables that write edits straight back. While totalsManual is false, it
 * keeps the package count and weight summed from the item rows. Saving launches saveDdtForm in the
 * sheet's coroutine scope and passes every state.
 */
package com.melbefen.mobile.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DdtDto
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.itemsOrEmpty
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

val DDT_REASON_OPTS = TRANSPORT_REASONS
val DDT_ASPECT_OPTS = ASPECT_OPTIONS
/**
 * Each pair holds the stored value first and the shown label second. Defaults below such as
 * "vettore" and "franco" are first elements of these lists.
 */
val DDT_TRANSPORT_BY_OPTS = listOf("mittente" to "Mittente", "vettore" to "Vettore", "destinatario" to "Destinatario")
val DDT_PORT_OPTS = listOf("franco" to "Franco", "assegnato" to "Assegnato")
val DDT_STATUS_OPTS = listOf("draft" to "Bozza", "issued" to "Emesso", "delivered" to "Consegnato", "cancelled" to "Annullato")
val DDT_UNIT_OPTS = listOf("PZ" to "Pezzi", "KG" to "kg", "LT" to "Litri", "MT" to "Metri", "CT" to "Cartoni", "PLT" to "Bancali")

/** Numero senza ".0" finale; "" se assente. */
internal fun plainNum(d: Double?): String = d?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: ""

/** Indirizzo come oggetto JSON, o null se tutti i campi sono vuoti. */
fun addrJson(street: String, zip: String, city: String, province: String): JsonElement =
    if (listOf(street, zip, city, province).all { it.isBlank() }) JsonNull
    else buildJsonObject { put("street", street.trim()); put("zip", zip.trim()); put("city", city.trim()); put("province", province.trim()) }

/** Destinatario e destinazione dal cliente scelto; senza overwrite riempie solo i campi vuoti. */
fun fillFromClient(
    clients: List<ClientDto>, clientIdState: MutableState<String>,
    recipientNameState: MutableState<String>, recipientVatState: MutableState<String>, recipientTaxCodeState: MutableState<String>,
    recipientStreetState: MutableState<String>, recipientZipState: MutableState<String>,
    recipientCityState: MutableState<String>, recipientProvinceState: MutableState<String>,
    destinationNameState: MutableState<String>, destinationStreetState: MutableState<String>, destinationZipState: MutableState<String>,
    destinationCityState: MutableState<String>, destinationProvinceState: MutableState<String>,
    overwrite: Boolean,
) {
    // When no client matches, for example because the id is blank, nothing is filled.
    val c = clients.firstOrNull { it.id == clientIdState.value } ?: return
    // With no billing address, a?.street and the others are null, and set skips nulls, so the
    // address fields keep their text.
    val a = c.billingAddress
    // Without overwrite, a field is written only while it is blank. A recipient name already typed
    // survives, while an empty one takes legalName, or name when legalName is null.
    fun set(s: MutableState<String>, v: String?) { if (v != null && (overwrite || s.value.isBlank())) s.value = v }
    set(recipientNameState, c.legalName ?: c.name); set(recipientVatState, c.vatNumber); set(recipientTaxCodeState, c.taxCode)
    set(recipientStreetState, a?.street); set(recipientZipState, a?.zip); set(recipientCityState, a?.city); set(recipientProvinceState, a?.province)
    set(destinationNameState, c.name); set(destinationStreetState, a?.street); set(destinationZipState, a?.zip)
    set(destinationCityState, a?.city); set(destinationProvinceState, a?.province)
}

/** Sceglie il vettore tra i fornitori e ne copia denominazione e P.IVA. */
fun applyCarrierVendor(
    carrierVendorId: MutableState<String>, vendorsState: State<UiState<List<VendorDto>>>,
    carrierName: MutableState<String>, carrierVat: MutableState<String>, id: String?,
) {
    // The id is stored even when no vendor matches it, and a cleared selection becomes an empty
    // string.
    carrierVendorId.value = id ?: ""
    // The lookup uses the vendor list as it is at the moment of selection. When no vendor matches,
    // name and VAT keep their values.
    val v = vendorsState.value.itemsOrEmpty().firstOrNull { it.id == id } ?: return
    carrierName.value = v.legalName ?: v.displayLabel
    // A vendor without a VAT number empties the field rather than keeping the previous carrier's
    // number.
    carrierVat.value = v.vatNumber ?: ""
}

/** Anteprima di un'immagine scelta; null se non decodificabile. */
fun decodePreview(bytes: ByteArray): ImageBitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

/**
 * remember has no keys, so v is read only on the first composition and later changes to existing
 * do not reach the field.
 */
@Composable
private fun text(v: String?) = remember { mutableStateOf(v ?: "") }

/** Form del DDT (nuovo se existing è null): sezioni, righe articolo, salvataggio. */
@Composable
fun DdtFormSheet(vm: AppViewModel, existing: DdtDto?, onDismiss: () -> Unit, onSaved: (String) -> Unit) {
    val e = existing
    val scope = rememberCoroutineScope()
    val clients = vm.clients.collectAsState().value.itemsOrEmpty()
    // Kept as State rather than its value, so applyCarrierVendor reads the list as it is when a
    // vendor is picked.
    val vendorsState = vm.vendors.collectAsState()
    val vehicles = vm.vehicles.collectAsState().value.itemsOrEmpty()
    val drivers = vm.drivers.collectAsState().value.itemsOrEmpty()
    val trips = vm.trips.collectAsState().value.itemsOrEmpty()
    // Falls back to today when the document has no date or the date does not parse.
    val ddtDate = remember { mutableStateOf(parseDate(e?.ddtDate) ?: LocalDate.now()) }
    val clientId = text(e?.clientId); val status = text(e?.status ?: "issued"); val tripId = text(e?.tripId)
    val vehicleId = text(e?.vehicleId); val driverId = text(e?.driverId)
    val pickupAt = remember { mutableStateOf(isoToLocal(e?.pickupAt)) }
    val deliveryAt = remember { mutableStateOf(isoToLocal(e?.deliveryAt)) }
    val senderName = text(e?.senderName); val senderVat = text(e?.senderVat); val senderTaxCode = text(e?.senderTaxCode)
    val senderStreet = text(e?.senderAddress?.street); val senderZip = text(e?.senderAddress?.zip)
    val senderCity = text(e?.senderAddress?.city); val senderProvince = text(e?.senderAddress?.province)
    val recipientName = text(e?.recipientName); val recipientVat = text(e?.recipientVat); val recipientTaxCode = text(e?.recipientTaxCode)
    val recipientStreet = text(e?.recipientAddress?.street); val recipientZip = text(e?.recipientAddress?.zip)
    val recipientCity = text(e?.recipientAddress?.city); val recipientProvince = text(e?.recipientAddress?.province)
    val destinationName = text(e?.destinationName); val destinationStreet = text(e?.destinationAddress?.street)
    val destinationZip = text(e?.destinationAddress?.zip); val destinationCity = text(e?.destinationAddress?.city)
    val destinationProvince = text(e?.destinationAddress?.province)
    // Always starts blank, even for an existing document, so the vendor picker shows no selection
    // while the carrier name and VAT come loaded.
    val carrierVendorId = text(null); val carrierName = text(e?.carrierName); val carrierVat = text(e?.carrierVat)
    val carrierStreet = text(e?.carrierAddress?.street); val carrierZip = text(e?.carrierAddress?.zip)
    val carrierCity = text(e?.carrierAddress?.city); val carrierProvince = text(e?.carrierAddress?.province)
    val reason = text(e?.transportReason ?: "vendita"); val aspect = text(e?.aspectAppearance ?: "colli")
    val transportBy = text(e?.transportBy ?: "vettore"); val portType = text(e?.portType ?: "franco")
    // plainNum drops the decimal part of a whole number: 12.0 shows as "12", 12.5 as "12.5", and
    // null as an empty field.
    val numPackages = text(e?.numPackages?.toString()); val totalWeight = text(plainNum(e?.totalWeightKg))
    val totalVolume = text(plainNum(e?.totalVolumeM3)); val notes = text(e?.notes)
    // True for an existing document, so its saved totals are not replaced by row sums. A new
    // document starts in automatic mode.
    val totalsManual = remember { mutableStateOf(e != null) }
    val items = remember {
        mutableStateListOf<DdtItemUi>().apply {
            e?.items?.forEach { add(DdtItemUi(it.description, plainNum(it.quantity), it.unit ?: "PZ", plainNum(it.weight), plainNum(it.price), it.notes ?: "")) }
            // The list always has at least one row, so the items section never starts empty.
            if (isEmpty()) add(DdtItemUi())
        }
    }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Colli e peso seguono le righe finché l'utente non li modifica a mano.
    LaunchedEffect(Unit) {
        // The flow emits again whenever the quantity or weight read from any row changes,
        // including when rows are added or removed.
        snapshotFlow { items.map { it.quantity to it.weight } }.collect { rows ->
            if (!totalsManual.value) {
                // Commas are accepted as decimal marks, and unparsable values count as zero. Rows
                // "2" and "1,5" give 3.5, shown as "3.5". A total of 0 becomes null and therefore
                // an empty field.
                numPackages.value = plainNum(rows.sumOf { it.first.replace(",", ".").toDoubleOrNull() ?: 0.0 }.takeIf { it > 0 })
                totalWeight.value = plainNum(rows.sumOf { it.second.replace(",", ".").toDoubleOrNull() ?: 0.0 }.takeIf { it > 0 })
            }
        }
    }
    // Saving needs a client and a recipient name, and canSave checks nothing else.
    CreateScaffold(
        title = if (e == null) "Nuovo DDT" else "Modifica DDT ${e.ddtNumber ?: ""}".trim(),
        saving = saving.value,
        canSave = clientId.value.isNotBlank() && recipientName.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true
            scope.launch {
                // saving was set to true just before the launch. error and saving are handed over
                // so the outcome can be written back into them.
                saveDdtForm(vm, e, onSaved, ddtDate, clientId, status, tripId, vehicleId, driverId, pickupAt, deliveryAt,
                    senderName, senderStreet, senderZip, senderCity, senderProvince, senderVat, senderTaxCode,
                    recipientName, recipientStreet, recipientZip, recipientCity, recipientProvince, recipientVat, recipientTaxCode,
                    destinationName, destinationStreet, destinationZip, destinationCity, destinationProvince,
                    carrierName, carrierVat, carrierStreet, carrierZip, carrierCity, carrierProvince,
                    reason, aspect, transportBy, portType, numPackages, totalWeight, totalVolume, notes, items, error, saving)
            }
        },
        saveLabel = if (e == null) "Crea DDT" else "Salva DDT",
    ) {
        SectionHeader("Documento")
        DdtFormSheetDocumentFields(reason, aspect, transportBy, portType, status, ddtDate)
        // The section is built and invoked in one expression, so each recomposition makes a new
        // instance holding the current states.
        DdtFormSheetLinks(
            clients.map { it.id to it.name }, clientId, e, clients,
            recipientName, recipientVat, recipientTaxCode, recipientStreet, recipientZip, recipientCity, recipientProvince,
            destinationName, destinationStreet, destinationZip, destinationCity, destinationProvince,
            vehicles.map { it.id to (it.plate ?: it.id) }, vehicleId, drivers.map { it.id to it.fullName }, driverId,
            trips.map { it.id to (it.tripNumber ?: it.id) }, tripId, pickupAt, deliveryAt,
        )()
        SectionHeader("Mittente")
        SenderAddressFields(senderName, senderVat, senderTaxCode, senderStreet, senderZip, senderCity, senderProvince)
        SectionHeader("Destinatario")
        DdtFormSheetRecipient(
            clients, clientId, recipientName, recipientVat, recipientTaxCode, recipientStreet, recipientZip, recipientCity,
            recipientProvince, destinationName, destinationStreet, destinationZip, destinationCity, destinationProvince,
        )()
        SectionHeader("Luogo di destinazione")
        DdtFormSheetDestination(destinationName, destinationStreet, destinationZip, destinationCity, destinationProvince)
        SectionHeader("Vettore")
        DdtFormSheetCarrier(
            vendorsState.value.itemsOrEmpty().map { it.id to it.displayLabel }, carrierVendorId, vendorsState,
            carrierName, carrierVat, carrierStreet, carrierZip, carrierCity, carrierProvince,
        )
        SectionHeader("Merce")
        // This is the same list the totals flow above watches, so row edits here update the
        // automatic totals.
        DdtItemsContent(items)
        // totalsManual is passed so this section can switch the totals between automatic and
        // hand-edited.
        DdtFormSheetTotals(numPackages, totalsManual, totalWeight, totalVolume)
        DdtFormSheetNotes(notes)
    }
}
