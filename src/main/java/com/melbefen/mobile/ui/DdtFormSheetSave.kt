/*
 * Turns the DDT form's Compose state holders into one JSON object and hands it to the view model
 * together with the id of the document being edited, or null when there is none. Text fields are
 * parsed or trimmed field by field, and the item rows become a nested array. The outcome is
 * reported either through the onSaved callback or by writing a message into the shared error
 * state. The saving flag is set back to false on every path.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.DdtDto

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Builds the DDT payload from the form state (blank optional fields become JSON null) and saves it.
internal suspend fun saveDdtForm(
    vm: AppViewModel,
    existing: DdtDto?,
    onSaved: (String) -> Unit,
    ddtDate: MutableState<LocalDate>,
    clientId: MutableState<String>,
    status: MutableState<String>,
    tripId: MutableState<String>,
    vehicleId: MutableState<String>,
    driverId: MutableState<String>,
    pickupAt: MutableState<LocalDateTime?>,
    deliveryAt: MutableState<LocalDateTime?>,
    senderName: MutableState<String>,
    senderStreet: MutableState<String>,
    senderZip: MutableState<String>,
    senderCity: MutableState<String>,
    senderProvince: MutableState<String>,
    senderVat: MutableState<String>,
    senderTaxCode: MutableState<String>,
    recipientName: MutableState<String>,
    recipientStreet: MutableState<String>,
    recipientZip: MutableState<String>,
    recipientCity: MutableState<String>,
    recipientProvince: MutableState<String>,
    recipientVat: MutableState<String>,
    recipientTaxCode: MutableState<String>,
    destinationName: MutableState<String>,
    destinationStreet: MutableState<String>,
    destinationZip: MutableState<String>,
    destinationCity: MutableState<String>,
    destinationProvince: MutableState<String>,
    carrierName: MutableState<String>,
    carrierVat: MutableState<String>,
    carrierStreet: MutableState<String>,
    carrierZip: MutableState<String>,
    carrierCity: MutableState<String>,
    carrierProvince: MutableState<String>,
    reason: MutableState<String>,
    aspect: MutableState<String>,
    transportBy: MutableState<String>,
    portType: MutableState<String>,
    numPackages: MutableState<String>,
    totalWeight: MutableState<String>,
    totalVolume: MutableState<String>,
    notes: MutableState<String>,
    items: SnapshotStateList<DdtItemUi>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Payload building sits inside the try as well, so an exception there also ends up in error,
    // and the finally still clears saving.
    try {
        val payload = buildJsonObject {
            // ISO_LOCAL_DATE writes a zero-padded year-month-day string.
            put("ddtDate", ddtDate.value.format(DateTimeFormatter.ISO_LOCAL_DATE))
            // clientId and status are sent as they are, without trimming, even when blank.
            put("clientId", clientId.value)
            put("status", status.value)
            // The ids are tested for blankness but not trimmed, so a whitespace-only id becomes
            // null while " x " keeps its spaces.
            put("tripId", tripId.value.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("vehicleId", vehicleId.value.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("driverId", driverId.value.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            // A null time, or a null result from localToIso, becomes JsonNull.
            put("pickupAt", localToIso(pickupAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)
            put("deliveryAt", localToIso(deliveryAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)
            // Trimming happens before the blank test, so "  abc  " is sent as "abc".
            put("senderName", senderName.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            // The addrJson result is stored as is; it receives the raw, untrimmed parts.
            put("senderAddress", addrJson(senderStreet.value, senderZip.value, senderCity.value, senderProvince.value))
            put("senderVat", senderVat.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("senderTaxCode", senderTaxCode.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            // recipientName is always a string and may be empty, never null.
            put("recipientName", recipientName.value.trim())
            put("recipientAddress", addrJson(recipientStreet.value, recipientZip.value, recipientCity.value, recipientProvince.value))
            put("recipientVat", recipientVat.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("recipientTaxCode", recipientTaxCode.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("destinationName", destinationName.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("destinationAddress", addrJson(destinationStreet.value, destinationZip.value, destinationCity.value, destinationProvince.value))
            put("carrierName", carrierName.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("carrierVat", carrierVat.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("carrierAddress", addrJson(carrierStreet.value, carrierZip.value, carrierCity.value, carrierProvince.value))
            // These four values are sent raw, without trimming or a blank check.
            put("transportReason", reason.value)
            put("aspectAppearance", aspect.value)
            put("transportBy", transportBy.value)
            put("portType", portType.value)
            // toIntOrNull accepts only whole numbers, so "3" gives 3, while "3,0", "3.5" or ""
            // give null.
            put("numPackages", numPackages.value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
            // The comma is swapped for a dot so "12,5" parses as 12.5, but "1.234,5" becomes
            // "1.234.5" and turns into null.
            put("totalWeightKg", totalWeight.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
            put("totalVolumeM3", totalVolume.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
            put("notes", notes.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("items", buildJsonArray {
                // A row whose description is blank is dropped entirely, even if its other fields
                // are filled.
                items.filter { it.description.trim().isNotEmpty() }.forEach { item ->
                    add(buildJsonObject {
                        put("description", item.description.trim())
                        // quantity is always present; unparsable text gives 0.0.
                        put("quantity", item.quantity.replace(",", ".").toDoubleOrNull() ?: 0.0)
                        // Inside an item, empty optional fields are left out as keys instead of
                        // being sent as null.
                        item.unit.trim().takeIf { it.isNotBlank() }?.let { put("unit", it) }
                        item.weight.replace(",", ".").toDoubleOrNull()?.let { put("weight", it) }
                        item.price.replace(",", ".").toDoubleOrNull()?.let { put("price", it) }
                        item.notes.trim().takeIf { it.isNotBlank() }?.let { put("notes", it) }
                    })
                }
            })
        }
        val res = vm.saveDdtDoc(existing?.id, payload)
        // An error is shown only when success is false and no id came back. Otherwise onSaved
        // receives the returned id, then the existing id, then an empty string.
        if (!res.success && res.id == null) error.value = "Salvataggio non riuscito."
        else onSaved(res.id ?: existing?.id ?: "")
    } catch (e: ApiException) { error.value = e.message
    } catch (e: Exception) { error.value = "Errore inatteso." }
    finally { saving.value = false }
}
