package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.TripDto
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Salva il viaggio (creazione o modifica), poi i pallet, le tappe bozza e la rotta.
 * Gli errori vanno in [errorMsg]; [busy] resta true per tutta l'operazione.
 */
private fun tripFormSave(
    scope: CoroutineScope,
    clientId: MutableState<String?>,
    errorMsg: MutableState<String?>,
    busy: MutableState<Boolean>,
    vm: AppViewModel,
    existing: TripDto?,
    draftWaypoints: SnapshotStateList<DraftWaypoint>,
    onSaved: (String, TripDto) -> Unit,
    tripNumber: MutableState<String>,
    externalRef: MutableState<String>,
    status: MutableState<String>,
    vehicleId: MutableState<String>,
    trailerId: MutableState<String>,
    driver1Id: MutableState<String>,
    driver2Id: MutableState<String>,
    pickupAt: MutableState<LocalDateTime?>,
    deliveryAt: MutableState<LocalDateTime?>,
    cargoRows: SnapshotStateList<CargoRow>,
    isAdr: MutableState<Boolean>,
    adrClass: MutableState<String>,
    pricingType: MutableState<String>,
    pricingAmount: MutableState<String>,
    totalInvoice: MutableState<String>,
    subvezione: MutableState<Boolean>,
    subVendorId: MutableState<String>,
    subCost: MutableState<String>,
    subInvoiceRef: MutableState<String>,
    notes: MutableState<String>,
    internalNotes: MutableState<String>,
    links: MutableState<List<Pair<String, String>>>,
    palletLasciati: MutableState<String>,
    palletRitirati: MutableState<String>,
) {
    if (clientId.value == null) {
        errorMsg.value = "Seleziona il cliente: e` obbligatorio."
        return
    }
    // Ignores repeated taps while a save is running. The finally block always clears busy.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            val payload = tripFormBuildPayload(
                tripNumber, externalRef, status, clientId, vehicleId, trailerId,
                driver1Id, driver2Id, pickupAt, deliveryAt, cargoRows, isAdr, adrClass,
                pricingType, pricingAmount, totalInvoice, subvezione, subVendorId,
                subCost, subInvoiceRef, notes, internalNotes, links,
            )

            val res = vm.saveTrip(existing?.id, payload)
            // When editing, the existing id wins. For a new trip the response id may be null,
            // which skips every later step that needs an id.
            val id = existing?.id ?: res.id

            // Pallet lasciati/ritirati: salvataggio separato, solo se valorizzati.
            val pl = palletLasciati.value.toIntOrNull()
            val pr = palletRitirati.value.toIntOrNull()
            // Only runs when at least one field parses as an integer. A blank or non-numeric field
            // becomes null and is sent as JsonNull, so "12" and "" sends palletLasciati=12 and
            // palletRitirati=null.
            if (id != null && (pl != null || pr != null)) {
                vm.saveTrip(id, buildJsonObject {
                    put("palletLasciati", pl?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("palletRitirati", pr?.let { JsonPrimitive(it) } ?: JsonNull)
                })
            }

            // Nuovo viaggio: persisti le tappe configurate PRIMA del ricalcolo rotta.
            if (id != null && existing == null && draftWaypoints.isNotEmpty()) {
                // The list index is passed so the saved waypoints keep the order shown in the
                // form.
                val payloads = draftWaypoints.mapIndexed { i, w -> toPayload(w, i) }
                vm.persistWaypoints(id, payloads)

                // Rotta solo con almeno due tappe geolocalizzate.
                if (draftWaypoints.count { it.lat != null && it.lng != null } >= 2) {
                    vm.calculateRouteSilent(id)
                }
            }

            // A duplicate trip number is only a warning. onSaved still runs right after.
            if (res.numberDuplicate) {
                errorMsg.value = "Attenzione: il numero viaggio \"${tripNumber.value}\" esiste gia` nel workspace (consentito, ma controllalo)."
            }
            if (id != null) onSaved(id, res.trip) else errorMsg.value = "Salvataggio riuscito ma risposta incompleta."
        } catch (e: ApiException) {
            errorMsg.value = e.message
        } catch (e: Exception) {
            errorMsg.value = "Errore inatteso: riprova."
        } finally {
            busy.value = false
        }
    }
}
