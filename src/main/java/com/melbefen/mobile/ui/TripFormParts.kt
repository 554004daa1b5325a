/*
 * Holds the trip form's non-visual logic plus a few small composables. tripFormSave checks the
 * client, sets busy, then in a coroutine builds the JSON with buildPayload (cargo rows folded in
 * by flattenCargo), saves the trip, saves pallets in a second request, persists draft waypoints
 * and requests a route for new trips, and finally calls onSaved. tariffAmount prices one tariff
 * rule using the cargoTotals sums and the saved trip's distance and duration, and tariffUnitLabel
 * describes the same rule. onVehiclePicked and applyPickedId write a chosen or newly created id
 * into the right form field.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DisplayPrefsResponse
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.TariffDto
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.data.VendorDto
import java.time.LocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.WaypointDto
import com.melbefen.mobile.ui.theme.Brand
import androidx.compose.foundation.border
import java.util.Locale

// ── State accessors ─────────────────────────────────────────────────────
private fun readClients(clients: State<UiState<List<ClientDto>>>): UiState<List<ClientDto>> = clients.value
/**
 * Thin wrappers over State.value; each write replaces the whole value, which Compose observes
 * through its snapshot system.
 */
private fun readVehicles(vehicles: State<UiState<List<VehicleDto>>>): UiState<List<VehicleDto>> = vehicles.value
private fun readDrivers(drivers: State<UiState<List<DriverDto>>>): UiState<List<DriverDto>> = drivers.value
private fun readVendors(vendorsState: State<UiState<List<VendorDto>>>): UiState<List<VendorDto>> = vendorsState.value

private fun readPrefs(prefs: State<DisplayPrefsResponse>): DisplayPrefsResponse = prefs.value

private fun readTripNumber(tripNumber: MutableState<String?>): String? = tripNumber.value
private fun writeTripNumber(tripNumber: MutableState<String?>, s: String?) { tripNumber.value = s }

private fun readExternalRef(externalRef: MutableState<String?>): String? = externalRef.value
private fun writeExternalRef(externalRef: MutableState<String?>, s: String?) { externalRef.value = s }

private fun readStatus(status: MutableState<String?>): String? = status.value
private fun writeStatus(status: MutableState<String?>, s: String?) { status.value = s }

private fun readClientId(clientId: MutableState<String?>): String? = clientId.value
private fun writeClientId(clientId: MutableState<String?>, s: String?) { clientId.value = s }

private fun readVehicleId(vehicleId: MutableState<String?>): String? = vehicleId.value
private fun writeVehicleId(vehicleId: MutableState<String?>, s: String?) { vehicleId.value = s }

private fun readTrailerId(trailerId: MutableState<String?>): String? = trailerId.value
private fun writeTrailerId(trailerId: MutableState<String?>, s: String?) { trailerId.value = s }

private fun readDriver1Id(driver1Id: MutableState<String?>): String? = driver1Id.value
private fun writeDriver1Id(driver1Id: MutableState<String?>, s: String?) { driver1Id.value = s }

private fun readDriver2Id(driver2Id: MutableState<String?>): String? = driver2Id.value
private fun writeDriver2Id(driver2Id: MutableState<String?>, s: String?) { driver2Id.value = s }

private fun readPickupAt(pickupAt: MutableState<LocalDateTime?>): LocalDateTime? = pickupAt.value
private fun writePickupAt(pickupAt: MutableState<LocalDateTime?>, t: LocalDateTime?) { pickupAt.value = t }

private fun readDeliveryAt(deliveryAt: MutableState<LocalDateTime?>): LocalDateTime? = deliveryAt.value
private fun writeDeliveryAt(deliveryAt: MutableState<LocalDateTime?>, t: LocalDateTime?) { deliveryAt.value = t }

private fun readIsAdr(isAdr: MutableState<Boolean>): Boolean = isAdr.value
private fun writeIsAdr(isAdr: MutableState<Boolean>, v: Boolean) { isAdr.value = v }

private fun readAdrClass(adrClass: MutableState<String?>): String? = adrClass.value
private fun writeAdrClass(adrClass: MutableState<String?>, s: String?) { adrClass.value = s }

private fun readPalletLasciati(palletLasciati: MutableState<String?>): String? = palletLasciati.value
private fun writePalletLasciati(palletLasciati: MutableState<String?>, s: String?) { palletLasciati.value = s }

private fun readPalletRitirati(palletRitirati: MutableState<String?>): String? = palletRitirati.value
private fun writePalletRitirati(palletRitirati: MutableState<String?>, s: String?) { palletRitirati.value = s }

private fun readPricingType(pricingType: MutableState<String?>): String? = pricingType.value
private fun writePricingType(pricingType: MutableState<String?>, s: String?) { pricingType.value = s }

private fun readPricingAmount(pricingAmount: MutableState<String?>): String? = pricingAmount.value
private fun writePricingAmount(pricingAmount: MutableState<String?>, s: String?) { pricingAmount.value = s }

private fun readTotalInvoice(totalInvoice: MutableState<String?>): String? = totalInvoice.value
private fun writeTotalInvoice(totalInvoice: MutableState<String?>, s: String?) { totalInvoice.value = s }

private fun readSubvezione(subvezione: MutableState<Boolean>): Boolean = subvezione.value
private fun writeSubvezione(subvezione: MutableState<Boolean>, v: Boolean) { subvezione.value = v }

private fun readSubVendorId(subVendorId: MutableState<String?>): String? = subVendorId.value
private fun writeSubVendorId(subVendorId: MutableState<String?>, s: String?) { subVendorId.value = s }

private fun readSubCost(subCost: MutableState<String?>): String? = subCost.value
private fun writeSubCost(subCost: MutableState<String?>, s: String?) { subCost.value = s }

private fun readSubInvoiceRef(subInvoiceRef: MutableState<String?>): String? = subInvoiceRef.value
private fun writeSubInvoiceRef(subInvoiceRef: MutableState<String?>, s: String?) { subInvoiceRef.value = s }

private fun readNotes(notes: MutableState<String?>): String? = notes.value
private fun writeNotes(notes: MutableState<String?>, s: String?) { notes.value = s }

private fun readInternalNotes(internalNotes: MutableState<String?>): String? = internalNotes.value
private fun writeInternalNotes(internalNotes: MutableState<String?>, s: String?) { internalNotes.value = s }

/**
 * The link list is replaced as a whole on write, never mutated in place, so readers of the State
 * see every change.
 */
private fun readLinks(links: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = links.value
private fun writeLinks(links: MutableState<List<Pair<String, String>>>, v: List<Pair<String, String>>) { links.value = v }
private fun readEditingDraftIndex(editingDraftIndex: MutableState<Int?>): Int? = editingDraftIndex.value
private fun writeEditingDraftIndex(editingDraftIndex: MutableState<Int?>, v: Int?) { editingDraftIndex.value = v }
private fun readShowNewDraft(showNewDraft: MutableState<Boolean>): Boolean = showNewDraft.value
private fun writeShowNewDraft(showNewDraft: MutableState<Boolean>, v: Boolean) { showNewDraft.value = v }
private fun readCreateKind(createKind: MutableState<CreateKind>): CreateKind = createKind.value
private fun writeCreateKind(createKind: MutableState<CreateKind>, v: CreateKind) { createKind.value = v }

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun writeBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }

private fun readErrorMsg(errorMsg: MutableState<String?>): String? = errorMsg.value
private fun writeErrorMsg(errorMsg: MutableState<String?>, s: String?) { errorMsg.value = s }

/**
 * Imposta il veicolo selezionato e, se l'autista principale non e' ancora scelto,
 * lo precompila con l'autista principale del veicolo (null se il veicolo non e' in lista).
 */
internal fun onVehiclePicked(
    vehicleList: List<VehicleDto>,
    vehicleId: MutableState<String?>,
    driver1Id: MutableState<String?>,
    id: String?,
) {
    // The vehicle is always replaced, even with null, and only the driver pre-fill is conditional.
    // A driver already set, including one pre-filled by an earlier vehicle, is kept when another
    // vehicle is picked.
    vehicleId.value = id
    // Pre-fill driver principale dal vehicle picked se driver1Id ancora vuoto.
    if (driver1Id.value == null) {
        // If the vehicle is not in the list, or has no primary driver, driver1Id stays null and
        // the next pick can still pre-fill it.
        val dto = vehicleList.firstOrNull { it.id == id }
        driver1Id.value = dto?.primaryDriverId
    }
}

/** Somma peso (kg) e volume (m³) di tutte le righe merce. */
private fun cargoTotals(cargoRows: SnapshotStateList<CargoRow>): Pair<Double?, Double?> {
    // The sums start at 0.0 and keep decimals. Rows "1200" and "800,5" give 2000.5 kg here, while
    // flattenCargo truncates each weight and sends 2000.
    var totKg = 0.0
    var totM3 = 0.0
    for (row in cargoRows) {
        // Comma decimals are accepted ("12,5" becomes 12.5); blank or unparsable entries,
        // including "1.234,5", are skipped rather than failing the sum.
        row.weightKg.replace(",", ".").toDoubleOrNull()?.let { totKg += it }
        row.volumeM3.replace(",", ".").toDoubleOrNull()?.let { totM3 += it }
    }
    // A zero or negative total becomes null, so with no usable weight or volume the kg, ton and m³
    // rules do not apply.
    return Pair(totKg.takeIf { it > 0 }, totM3.takeIf { it > 0 })
}

/**
 * Importo della regola tariffa [tr] applicata a questo viaggio (null se la regola non e'
 * applicabile). Il limite superiore del range ricade su `km` della regola se manca `rangeTo`.
 * Il range si confronta con la grandezza del tipo (kg, km, m³, tonnellate, ore); per il
 * forfait con range si usa la distanza del viaggio. Le soglie sono inclusive agli estremi.
 */
internal fun tariffAmount(existing: TripDto?, cargoRows: SnapshotStateList<CargoRow>, tr: TariffDto): Double? {
    // A total that is not positive comes back as null, which switches off per_kg, per_ton and
    // per_m3 rules.
    val (kg, m3) = cargoTotals(cargoRows)
    // Distance and duration come only from the saved trip, so with no existing trip every per_km,
    // per_hour and ranged forfait rule yields null.
    val km = existing?.totalDistanceKm
    // Minutes become fractional hours: 90 minutes gives 1.5 hours, so 1.5 × amount 40 = 60.
    val hours = existing?.totalDurationMinutes?.let { it / 60.0 }
    // A rule without an amount never applies, whatever its type.
    val amt = tr.amount ?: return null
    // rangeFrom has no fallback, so a missing lower bound means no lower limit. For per_km, a 250
    // km trip at amount 1.2 with rangeFrom 200 and no upper bound gives 300.
    val from = tr.rangeFrom
    // Missing rangeTo falls back to the rule's km as upper bound, so a per_km rule with km 300 and
    // no rangeTo applies only to trips up to 300 km.
    val to = tr.rangeTo ?: tr.km
    // A rule with no type is priced as a forfait; unknown types never apply.
    return when (tr.type ?: "forfait") {
        "forfait" -> {
            // A forfait with no bounds always applies its flat amount, even with unknown distance;
            // with any bound it needs a known distance inside the range.
            val hasRange = from != null || to != null
            // A forfait of 150 with rangeFrom 100 and no upper bound gives 150 for a 120 km trip.
            // It gives null for 80 km or for an unknown distance.
            if (!hasRange || (km != null && tariffAmountInRange(from, to, km))) amt else null
        }
        "per_km" -> if (km != null && tariffAmountInRange(from, to, km)) km * amt else null
        "per_kg" -> if (kg != null && tariffAmountInRange(from, to, kg)) kg * amt else null
        "per_ton" -> {
            if (kg == null) null else {
                // Tonnes are derived from the kg total and the range is compared in tonnes: 2500
                // kg gives 2.5 t, matching a 0–3 range.
                val t = kg / 1000.0
                // The price is per tonne of the cargo total, so 2.5 t at amount 20 gives 50.
                if (tariffAmountInRange(from, to, t)) t * amt else null
            }
        }
        "per_m3" -> if (m3 != null && tariffAmountInRange(from, to, m3)) m3 * amt else null
        "per_hour" -> if (hours != null && tariffAmountInRange(from, to, hours)) hours * amt else null
        else -> null
    }
}

/** true se [v] rientra in [from, to] (estremi omessi = illimitati, inclusivi altrimenti). */
private fun tariffAmountInRange(from: Double?, to: Double?, v: Double): Boolean =
    (from == null || v >= from) && (to == null || v <= to)

/** Merges the cargo rows into the flat cargo fields of the payload. */
private fun flattenCargo(rows: SnapshotStateList<CargoRow>, out: JsonObjectBuilder) {
    // Blank descriptions are skipped. If none remain, the field is null rather than an empty
    // string.
    val desc = rows.map { it.description.trim() }.filter { it.isNotBlank() }.joinToString(" | ")
        .takeIf { it.isNotBlank() }
    // Each Seen flag keeps its total null unless at least one row parses. Weights "2.9" and "3,5"
    // give 2 + 3 = 5.
    var kg = 0; var kgSeen = false
    // Volume keeps decimals: "1,25" and "0.5" give 1.75 m³.
    var m3 = 0.0; var m3Seen = false
    // Each row can count toward weight but not volume, or the reverse, since the two Seen flags
    // are set independently.
    for (r in rows) {
        // Each row's weight is truncated to whole kilograms before summing
        r.weightKg.replace(",", ".").toDoubleOrNull()?.let { kg += it.toInt(); kgSeen = true }
        r.volumeM3.replace(",", ".").toDoubleOrNull()?.let { m3 += it; m3Seen = true }
    }
    // If all rows share same packaging use it, else "altro"
    val packagings = rows.map { it.packaging }.filter { it.isNotBlank() }.distinct()
    // Blank packagings are ignored, so "pallet", "pallet" and "" give "pallet". No non-blank value
    // gives null.
    val packaging = when {
        // No non-blank packaging leads to JSON null below.
        packagings.isEmpty() -> null
        // Packagings are compared as typed, without trimming or case folding, so "pallet" and
        // "Pallet" count as two kinds and give "altro".
        packagings.size == 1 -> packagings.first()
        else -> "altro"
    }
    // Descriptions are trimmed and joined with " | ": "Vino", "", " Olio " give "Vino | Olio".
    out.put("cargoDescription", desc?.let { JsonPrimitive(it) } ?: JsonNull)
    // kgSeen separates "no parsable weight" (null) from weights that add up to 0. A single "0.9"
    // row truncates to 0 and sends 0, not null.
    out.put("cargoWeightKg", if (kgSeen) JsonPrimitive(kg) else JsonNull)
    // Volume is summed with decimals, unlike weight.
    out.put("cargoVolumeM3", if (m3Seen) JsonPrimitive(m3) else JsonNull)
    out.put("cargoPackaging", packaging?.let { JsonPrimitive(it) } ?: JsonNull)
}

/**
 * Builds the trip JSON from the form state. Empty text fields become explicit nulls rather than
 * empty strings.
 */
private fun buildPayload(
    tripNumber: MutableState<String>,
    externalRef: MutableState<String>,
    status: MutableState<String>,
    clientId: MutableState<String?>,
    vehicleId: MutableState<String?>,
    trailerId: MutableState<String?>,
    driver1Id: MutableState<String?>,
    driver2Id: MutableState<String?>,
    pickupAt: MutableState<LocalDateTime?>,
    deliveryAt: MutableState<LocalDateTime?>,
    cargoRows: SnapshotStateList<CargoRow>,
    isAdr: MutableState<Boolean>,
    adrClass: MutableState<String>,
    pricingType: MutableState<String>,
    pricingAmount: MutableState<String>,
    totalInvoice: MutableState<String>,
    subvezione: MutableState<Boolean>,
    subVendorId: MutableState<String?>,
    subCost: MutableState<String>,
    subInvoiceRef: MutableState<String>,
    notes: MutableState<String>,
    internalNotes: MutableState<String>,
    externalLinks: MutableState<List<Pair<String, String>>>
): JsonObject = buildJsonObject {
    // The trip number is trimmed and sent as null when blank: " 42 " gives "42", and "   " gives
    // null.
    put("tripNumber", tripNumber.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
    put("externalRef", externalRef.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
    // status is sent untrimmed, even when empty.
    put("status", JsonPrimitive(status.value))
    // Unlike the other ids, a null client omits the key entirely instead of sending an explicit
    // null.
    clientId.value?.let { put("clientId", JsonPrimitive(it)) }
    // Vehicle, trailer and both driver keys are always present, as JSON null when unset.
    put("vehicleId", vehicleId.value?.let { JsonPrimitive(it) } ?: JsonNull)
    put("trailerId", trailerId.value?.let { JsonPrimitive(it) } ?: JsonNull)
    put("primaryDriverId", driver1Id.value?.let { JsonPrimitive(it) } ?: JsonNull)
    put("secondDriverId", driver2Id.value?.let { JsonPrimitive(it) } ?: JsonNull)

    // Pickup / delivery: the form values fill both the scheduled and the actual times
    put("scheduledPickupAt", localToIso(pickupAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)
    // All four time keys are always present. Whenever localToIso returns null, the key is sent as
    // JSON null.
    put("actualPickupAt", localToIso(pickupAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)
    put("scheduledDeliveryAt", localToIso(deliveryAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)
    put("actualDeliveryAt", localToIso(deliveryAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)

    // Cargo rows merged into flat fields
    flattenCargo(cargoRows, this)

    // ADR
    put("isAdr", JsonPrimitive(isAdr.value))
    // When isAdr is false, any typed ADR class is sent as null.
    val adrClassClean = adrClass.value.trim().takeIf { it.isNotBlank() && isAdr.value }
    // adrClass is sent only when its trimmed value is non-blank and isAdr is true.
    put("adrClass", adrClassClean?.let { JsonPrimitive(it) } ?: JsonNull)

    // Pricing
    put("pricingType", pricingType.value.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
    // A decimal comma is accepted, so "12,50" becomes 12.5. Text that doesn't parse is sent as
    // null.
    put("pricingAmount", pricingAmount.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
    // totalInvoice parses like pricingAmount: "1.234,5" becomes "1.234.5", fails to parse and is
    // sent as null. pricingType above is checked for blank but sent untrimmed.
    put("totalInvoice", totalInvoice.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)

    // Subcontracting — always included, as explicit nulls when not subcontracted.
    if (subvezione.value && subVendorId.value != null) {
        // The non-null assertion rests on the if condition, which has just checked subVendorId.
        put("subcontractorVendorId", JsonPrimitive(subVendorId.value!!))
        // The cost parses like pricingAmount. Text that does not parse becomes null while the
        // vendor is still sent.
        put("subcontractorCost", subCost.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("subcontractorInvoiceRef", subInvoiceRef.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
    } else {
        // A trip flagged as subcontracted but with no vendor chosen also lands here, so any
        // entered cost and invoice ref are dropped.
        put("subcontractorVendorId", JsonNull)
        put("subcontractorCost", JsonNull)
        put("subcontractorInvoiceRef", JsonNull)
    }

    // Both note fields are trimmed, and blank ones become null.
    put("notes", notes.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
    put("internalNotes", internalNotes.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)

    // External links: array of {label, url}, only for urls starting with "http"
    val links = externalLinks.value.filter { it.second.startsWith("http") }.map { (label, url) ->
        buildJsonObject {
            // A blank label falls back to the url.
            put("label", JsonPrimitive(label.ifBlank { url }))
            put("url", JsonPrimitive(url))
        }
    }
    // Always sent as an array, empty when no link qualifies.
    put("externalLinks", JsonArray(links))
}

/**
 * Salva il viaggio (creazione o modifica), poi i pallet, le tappe bozza e la rotta.
 * Gli errori vanno in [errorMsg]; [busy] resta true per tutta l'operazione.
 */
internal fun tripFormSave(
    scope: CoroutineScope,
    clientId: MutableState<String?>,
    errorMsg: MutableState<String?>,
    busy: MutableState<Boolean>,
    vm: AppViewModel,
    existing: TripDto?,
    draftWaypoints: SnapshotStateList<DraftWaypoint>,
    onSaved: (String, TripDto?) -> Unit,
    tripNumber: MutableState<String>,
    externalRef: MutableState<String>,
    status: MutableState<String>,
    vehicleId: MutableState<String?>,
    trailerId: MutableState<String?>,
    driver1Id: MutableState<String?>,
    driver2Id: MutableState<String?>,
    pickupAt: MutableState<LocalDateTime?>,
    deliveryAt: MutableState<LocalDateTime?>,
    cargoRows: SnapshotStateList<CargoRow>,
    isAdr: MutableState<Boolean>,
    adrClass: MutableState<String>,
    pricingType: MutableState<String>,
    pricingAmount: MutableState<String>,
    totalInvoice: MutableState<String>,
    subvezione: MutableState<Boolean>,
    subVendorId: MutableState<String?>,
    subCost: MutableState<String>,
    subInvoiceRef: MutableState<String>,
    notes: MutableState<String>,
    internalNotes: MutableState<String>,
    links: MutableState<List<Pair<String, String>>>,
    palletLasciati: MutableState<String>,
    palletRitirati: MutableState<String>,
) {
    // The client check comes first, runs even while busy, and returns before busy is set, so a
    // missing client never starts a save.
    if (clientId.value == null) {
        errorMsg.value = "Seleziona il cliente: e` obbligatorio."
        return
    }
    // Ignores repeated taps while a save is running. The finally block always clears busy.
    if (busy.value) return
    // busy is set before launching, so a second tap that arrives before the coroutine runs already
    // sees true.
    busy.value = true
    scope.launch {
        try {
            // The payload reads the form state when the coroutine runs, not when the tap happened.
            val payload = buildPayload(
                tripNumber, externalRef, status, clientId, vehicleId, trailerId,
                driver1Id, driver2Id, pickupAt, deliveryAt, cargoRows, isAdr, adrClass,
                pricingType, pricingAmount, totalInvoice, subvezione, subVendorId,
                subCost, subInvoiceRef, notes, internalNotes, links,
            )

            // For a new trip the id passed is null.
            val res = vm.saveTrip(existing?.id, payload)
            // When editing, the existing id wins. For a new trip the response id may be null,
            // which skips every later step that needs an id.
            val id = existing?.id ?: res.id

            // Pallet lasciati/ritirati: salvataggio separato, solo se valorizzati.
            val pl = palletLasciati.value.toIntOrNull()
            // The values are not trimmed, so "12" parses but " 12" and "12.0" do not.
            val pr = palletRitirati.value.toIntOrNull()
            // Only runs when at least one field parses as an integer. A blank or non-numeric field
            // becomes null and is sent as JsonNull, so "12" and "" sends palletLasciati=12 and
            // palletRitirati=null.
            if (id != null && (pl != null || pr != null)) {
                // The pallets go in a second saveTrip call with only these two keys, after the
                // main save. If it throws, the trip is already saved, the steps below and onSaved
                // are skipped, and the error message is shown.
                vm.saveTrip(id, buildJsonObject {
                    put("palletLasciati", pl?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("palletRitirati", pr?.let { JsonPrimitive(it) } ?: JsonNull)
                })
            }

            // Nuovo viaggio: persisti le tappe configurate PRIMA del ricalcolo rotta.
            if (id != null && existing == null && draftWaypoints.isNotEmpty()) {
                // The list index is passed so the saved waypoints keep the order shown in the
                // form.
                val payloads = draftWaypoints.mapIndexed { i, w -> w.toPayload(i) }
                // If this throws, the trip and pallets are already saved, while the route step and
                // onSaved are skipped.
                vm.persistWaypoints(id, payloads)

                // Rotta solo con almeno due tappe geolocalizzate.
                if (draftWaypoints.count { it.lat != null && it.lng != null } >= 2) {
                    // A draft counts only with both lat and lng, so one with lat but no lng does
                    // not help reach two.
                    vm.calculateRouteSilent(id)
                }
            }

            // A duplicate trip number is only a warning. onSaved still runs right after.
            if (res.numberDuplicate) {
                // The warning quotes the trip number as typed, untrimmed.
                errorMsg.value = "Attenzione: il numero viaggio \"${tripNumber.value}\" esiste gia` nel workspace (consentito, ma controllalo)."
            }
            // With a null id this replaces the duplicate warning that was just set.
            if (id != null) onSaved(id, res.trip) else errorMsg.value = "Salvataggio riuscito ma risposta incompleta."
        } catch (e: ApiException) {
            // The ApiException's own message is shown.
            errorMsg.value = e.message
        } catch (e: Exception) {
            // Any other failure, at any of the steps above, shows the same generic text.
            errorMsg.value = "Errore inatteso: riprova."
        } finally {
            busy.value = false
        }
    }
}

/**
 * Applica l'id di un'entità appena creata al campo giusto del viaggio.
 * Un autista va nel primo posto se è vuoto, altrimenti nel secondo.
 */
private fun applyPickedId(
    kind: CreateKind,
    newId: String,
    vehicleList: List<VehicleDto>,
    clientId: MutableState<String?>,
    vehicleId: MutableState<String?>,
    driver1Id: MutableState<String?>,
    trailerId: MutableState<String?>,
    driver2Id: MutableState<String?>,
    subVendorId: MutableState<String?>,
    createKind: MutableState<CreateKind?>,
) {
    // Each kind writes one form field, except VEHICLE, which may also fill driver1.
    when (kind) {
        CreateKind.CLIENT -> clientId.value = newId
        // Unlike the other kinds, this passes the vehicle list and driver1's state along, so
        // picking a vehicle can also change the first driver.
        CreateKind.VEHICLE -> onVehiclePicked(vehicleList, vehicleId, driver1Id, newId)
        CreateKind.TRAILER -> trailerId.value = newId
        // Only the first slot is checked, so once driver1 is set every further new driver replaces
        // driver2, even if driver2 already holds one.
        CreateKind.DRIVER -> if (driver1Id.value == null) driver1Id.value = newId else driver2Id.value = newId
        // The vendor is set even when subvezione is off. buildPayload sends it only when
        // subvezione is true.
        CreateKind.VENDOR -> subVendorId.value = newId
    }
    // Runs after every branch, so the creation flow always ends here, whatever kind was created.
    createKind.value = null
}

/** Converte una bozza in waypoint; gli altri campi restano ai valori di default. */
internal fun DraftWaypoint.toWaypointDto(sequence: Int) = WaypointDto(
    id = "draft-$sequence",
    sequence,
    waypointType,
    label,
    address,
    lat,
    lng,
)

/** Riga di una tappa in bozza: etichetta, indirizzo, avviso se manca la posizione e pulsanti per spostarla, modificarla o eliminarla. */
@Composable
internal fun DraftWaypointRow(i: Int, wp: DraftWaypoint, onEdit: () -> Unit, onDelete: () -> Unit, onUp: () -> Unit, onDown: () -> Unit) {
    // The type's color is used only for the row number. Label, address and icons use fixed theme
    // colors.
    val c = waypointColor(wp.waypointType)
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Brand.background),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The number is shown exactly as passed; the caller chooses whether it starts at 0 or
            // 1.
            Text("$i.", fontWeight = FontWeight.Bold, color = c, modifier = Modifier.padding(end = 8.dp))
            Column(Modifier.weight(1f)) {
                // A blank label falls back to "Tappa" so the row never shows an empty title.
                Text(wp.label.ifBlank { "Tappa" }, color = Brand.ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                // The address line appears only when the address is non-null and not blank.
                wp.address?.takeIf { it.isNotBlank() }?.let { Text(it, color = Brand.subtle, fontSize = 12.sp) }
                // Only lat is tested; a waypoint with lat set but lng null gets no warning.
                if (wp.lat == null) Text("senza posizione sulla mappa", color = Brand.amber, fontSize = 11.sp)
            }
            // Unlike WaypointRow, up and down are always shown, so the caller receives onUp on the
            // first row and onDown on the last and must handle those bounds. None of these icons
            // has a content description.
            IconButton(onClick = onUp, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.KeyboardArrowUp, null, tint = Brand.subtle) }
            IconButton(onClick = onDown, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.KeyboardArrowDown, null, tint = Brand.subtle) }
            IconButton(onClick = onEdit, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.Edit, null, tint = Brand.accent) }
            IconButton(onClick = onDelete, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.Delete, null, tint = Brand.red) }
        }
    }
}

/**
 * Per_km with amount 1.2 and rangeTo 300 gives "1.2 €/km (fino a 300)".
 */
internal fun tariffUnitLabel(tr: TariffDto): String {
    // A null type and any unrecognised type both fall back to the flat-rate label.
    val unit = when (tr.type ?: "forfait") {
        "per_km" -> "€/km"; "per_kg" -> "€/kg"; "per_ton" -> "€/t"
        "per_pallet" -> "€/pallet"; "per_hour" -> "€/h"; "per_m3" -> "€/m³"
        else -> "€ forfait"
    }
    // When rangeTo is null, km serves as the upper bound, and both ends are truncated by toInt.
    // For example, rangeFrom 10.5 and km 50.0 give "da 10 fino a 50". With neither bound set, the
    // parentheses are omitted.
    val range = listOfNotNull(tr.rangeFrom?.let { "da ${it.toInt()}" }, (tr.rangeTo ?: tr.km)?.let { "fino a ${it.toInt()}" }).joinToString(" ")
    // A missing amount is shown as 0.0.
    return "${tr.amount ?: 0.0} $unit${if (range.isNotBlank()) " ($range)" else ""}"
}

/**
 * The title sits above the card, outside it. The card has no elevation and draws a 1 dp border
 * with the same 16 dp corners as its shape.
 */
@Composable
fun FormSection(title: String, content: @Composable () -> Unit) {
    // A fixed Italian locale keeps the heading's casing independent of the device locale.
    Text(title.uppercase(Locale.ITALIAN), color = Brand.subtle, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp, modifier = Modifier.padding(vertical = 8.dp))
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, Brand.line, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Brand.card),
        elevation = CardDefaults.cardElevation(0.dp)
    ) { Column(modifier = Modifier.padding(14.dp)) { content() } }
}

/**
 * Every argument is passed to CTEntityPicker in the same order. clearable defaults to false and
 * onCreate to null.
 */
@Composable
fun EntityPickerField(label: String, options: List<Pair<String, String>>, value: String?, onValueChange: (String?) -> Unit, clearable: Boolean = false, onCreate: (() -> Unit)? = null) {
    CTEntityPicker(label, options, value, onValueChange, clearable, onCreate)
}
