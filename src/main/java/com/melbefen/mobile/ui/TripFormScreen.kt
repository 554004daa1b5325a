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
private fun onVehiclePicked(
    vehicleList: List<VehicleDto>,
    vehicleId: MutableState<String?>,
    driver1Id: MutableState<String?>,
    id: String,
) {
    writeVehicleId(vehicleId, id)
    // Pre-fill driver principale dal vehicle picked se driver1Id ancora vuoto.
    if (readDriver1Id(driver1Id) == null) {
        // If the vehicle is not in the list, or has no primary driver, driver1Id stays null and
        // the next pick can still pre-fill it.
        val dto = vehicleList.firstOrNull { it.id == id }
        writeDriver1Id(driver1Id, dto?.primaryDriverId)
    }
}

/** Somma peso (kg) e volume (m³) di tutte le righe merce. */
private fun cargoTotals(cargoRows: SnapshotStateList<CargoRow>): Pair<Double?, Double?> {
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
private fun tariffAmount(existing: TripDto?, cargoRows: SnapshotStateList<CargoRow>, tr: TariffDto): Double? {
    val (kg, m3) = cargoTotals(cargoRows)
    // Distance and duration come only from the saved trip, so with no existing trip every per_km,
    // per_hour and ranged forfait rule yields null.
    val km = existing?.totalDistanceKm
    // Minutes become fractional hours: 90 minutes gives 1.5 hours, so 1.5 × amount 40 = 60.
    val hours = existing?.totalDurationMinutes?.let { it / 60.0 }
    // A rule without an amount never applies, whatever its type.
    val amt = tr.amount ?: return null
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
            if (!hasRange || (km != null && tariffAmountInRange(from, to, km))) amt else null
        }
        "per_km" -> if (km != null && tariffAmountInRange(from, to, km)) km * amt else null
        "per_kg" -> if (kg != null && tariffAmountInRange(from, to, kg)) kg * amt else null
        "per_ton" -> {
            if (kg == null) null else {
                // Tonnes are derived from the kg total and the range is compared in tonnes: 2500
                // kg gives 2.5 t, matching a 0–3 range.
                val t = kg / 1000.0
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
