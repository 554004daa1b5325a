/*
 * Builds the transport-mandate form, with each value in a remembered state and the two stops in
 * StopUi holders that the sub-composables edit in place. Picking a subcontracted trip through
 * applyTrip overwrites vendor, client, price and both stops from that trip. Saving sets the saving
 * flag and launches submitMandate in a coroutine, passing it every state. buildMandatePayload
 * turns these values into the JSON body, and stopJson does the same for each stop.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.AddressLite
import com.melbefen.mobile.data.MandateDto
import com.melbefen.mobile.data.MandateStop
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.itemsOrEmpty
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Each text field is trimmed, and a blank one becomes JSON null; for example a time of "  " is
 * sent as null, and a missing date is sent as null too.
 */
private fun stopJson(s: StopUi) = buildJsonObject {
    put("date", s.date?.toString())
    put("time", s.time.trim().ifBlank { null })
    put("address", s.address.trim().ifBlank { null })
    put("refs", s.refs.trim().ifBlank { null })
    put("notes", s.notes.trim().ifBlank { null })
}

/** Corpo del mandato; "signed" va solo in modifica (per un nuovo mandato lo invia submitMandate a parte). */
fun buildMandatePayload(
    existing: MandateDto?, vendorId: String, clientId: String, tripId: String, mandateDate: LocalDate,
    load: StopUi, unload: StopUi, price: String, priceNote: String, generalNotes: String,
    clauses: String, saveDefault: Boolean, signed: Boolean,
): JsonObject = buildJsonObject {
    put("mandateDate", mandateDate.toString())
    // Blank ids are sent as null rather than as empty strings.
    put("vendorId", vendorId.ifBlank { null })
    put("clientId", clientId.ifBlank { null })
    put("tripId", tripId.ifBlank { null })
    put("loading", stopJson(load))
    put("unloading", stopJson(unload))
    // A comma decimal is accepted, so "12,50" becomes 12.5. Input like "1.234,5" turns into
    // "1.234.5", which does not parse and is sent as null, as is any other non-number.
    put("price", price.replace(",", ".").toDoubleOrNull())
    put("priceNote", priceNote.trim().ifBlank { null })
    put("generalNotes", generalNotes.trim().ifBlank { null })
    // Unlike the other text fields, clauses are sent untrimmed, and an empty string stays an empty
    // string.
    put("clauses", clauses)
    put("saveClausesAsDefault", saveDefault)
    if (existing != null) put("signed", signed)
}

private fun fillStop(s: StopUi, a: AddressLite?, at: String?) {
    // Joins the street with "zip city". For example "Via Roma 1", "20100" and "Milano" give "Via
    // Roma 1, 20100 Milano"; with no street the result is "20100 Milano", and with nothing at all
    // it is "".
    s.address = listOfNotNull(a?.street, listOfNotNull(a?.zip, a?.city).joinToString(" ").ifBlank { null }).joinToString(", ")
    // When the timestamp is missing, dt is null: the date is cleared and the time becomes "".
    // take(5) keeps only HH:mm, so "08:00:30" becomes "08:00".
    val dt = isoToLocal(at)
    s.date = dt?.toLocalDate()
    s.time = dt?.toLocalTime()?.toString()?.take(5) ?: ""
}

/** Dal viaggio in subvezione: sub-vettore, cliente, prezzo, indirizzi e date. */
fun applyTrip(
    subTrips: List<TripDto>, tripId: MutableState<String>, vendorId: MutableState<String>, clientId: MutableState<String>,
    price: MutableState<String>, load: StopUi, unload: StopUi, pickedId: String,
) {
    // The trip id is set even when no matching trip is found, and the early return then leaves
    // every other field unchanged.
    tripId.value = pickedId
    val t = subTrips.firstOrNull { it.id == pickedId } ?: return
    vendorId.value = t.subcontractorVendorId ?: ""
    clientId.value = t.clientId ?: ""
    price.value = plainNum(t.subcontractorCost)
    fillStop(load, t.pickupAddress, t.scheduledPickupAt)
    fillStop(unload, t.deliveryAddress, t.scheduledDeliveryAt)
}

/**
 * A missing stop, or a missing text field within it, starts as an empty string.
 */
private fun stopUi(s: MandateStop?) = StopUi(s?.address ?: "", parseDate(s?.date), s?.time ?: "", s?.refs ?: "", s?.notes ?: "")

@Composable
private fun StopFields(s: StopUi) {
    // Each field writes directly into the shared StopUi, so the values reach the payload without
    // any extra state.
    FormTextField("Indirizzo", s.address, { s.address = it })
    DateField("Data", s.date) { s.date = it }
    FormTextField("Ora", s.time, { s.time = it }, placeholder = "es. 08:00")
    FormTextField("Riferimenti", s.refs, { s.refs = it })
    FormTextField("Note", s.notes, { s.notes = it })
}

/** Form del mandato di trasporto (nuovo se existing è null). */
@Composable
fun MandateFormSheet(vm: AppViewModel, existing: MandateDto?, onDismiss: () -> Unit, onSaved: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val clients = vm.clients.collectAsState().value.itemsOrEmpty()
    val vendors = vm.vendors.collectAsState().value.itemsOrEmpty()
    // Only trips that have a subcontractor vendor can be picked for a mandate.
    val subTrips = vm.trips.collectAsState().value.itemsOrEmpty().filter { it.subcontractorVendorId != null }
    val vendorId = remember { mutableStateOf(existing?.vendorId ?: "") }
    val clientId = remember { mutableStateOf(existing?.clientId ?: "") }
    val tripId = remember { mutableStateOf(existing?.tripId ?: "") }
    // A new mandate defaults to today's date in the system default zone.
    val mandateDate = remember { mutableStateOf(parseDate(existing?.mandateDate) ?: LocalDate.now()) }
    val price = remember { mutableStateOf(plainNum(existing?.price)) }
    val priceNote = remember { mutableStateOf(existing?.priceNote ?: "") }
    val generalNotes = remember { mutableStateOf(existing?.generalNotes ?: "") }
    val clauses = remember { mutableStateOf(existing?.clauses ?: "") }
    // The option to save the clauses as the default always starts off, even when editing.
    val saveDefault = remember { mutableStateOf(false) }
    val signed = remember { mutableStateOf(existing?.signed ?: false) }
    // The stop holders are created only once, so later changes to existing do not reseed them.
    val load = remember { stopUi(existing?.loading) }
    val unload = remember { stopUi(existing?.unloading) }
    val createKind = remember { mutableStateOf<CreateKind?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    CreateScaffold(
        title = if (existing == null) "Nuovo mandato" else "Modifica mandato ${existing.number ?: ""}".trim(),
        saving = saving.value,
        canSave = clientId.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true
            scope.launch {
                submitMandate(existing, load, unload, vm, onSaved, vendorId, clientId, tripId, mandateDate, price, priceNote,
                    generalNotes, clauses, saveDefault, signed, error, saving)
            }
        },
        saveLabel = if (existing == null) "Crea mandato" else "Salva mandato",
    ) {
        // Each trip option is labelled by its trip number, or by its id when there is no number.
        MandateFormSubTrip(subTrips.map { it.id to (it.tripNumber ?: it.id) }, tripId, subTrips, vendorId, clientId, price, load, unload)
        SectionHeader("Parti")
        MandateFormSheetVendorContent(vendors.map { it.id to it.displayLabel }, vendorId, false, createKind)
        MandateFormSheetClientContent(clients.map { it.id to it.name }, clientId, false, createKind)
        MandateFormSigned(signed, mandateDate)
        SectionHeader("Carico")
        StopFields(load)
        SectionHeader("Scarico")
        StopFields(unload)
        SectionHeader("Prezzo e note")
        FormTextField("Prezzo (€)", price.value, { price.value = it }, numeric = true)
        FormTextField("Nota sul prezzo", priceNote.value, { priceNote.value = it })
        FormTextField("Note generali", generalNotes.value, { generalNotes.value = it }, singleLine = false)
        SectionHeader("Clausole")
        MandateFormSheetClausesContent(clauses, saveDefault)
    }
}
