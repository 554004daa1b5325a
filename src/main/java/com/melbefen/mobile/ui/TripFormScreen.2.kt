package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Merges the cargo rows into the flat cargo fields of the payload. */
private fun flattenCargo(rows: SnapshotStateList<CargoRow>, out: JsonObjectBuilder) {
    // Blank descriptions are skipped. If none remain, the field is null rather than an empty
    // string.
    val desc = rows.map { it.description.trim() }.filter { it.isNotBlank() }.joinToString(" | ")
        .takeIf { it.isNotBlank() }
    // Each Seen flag keeps its total null unless at least one row parses. Weights "2.9" and "3,5"
    // give 2 + 3 = 5.
    var kg = 0; var kgSeen = false
    var m3 = 0.0; var m3Seen = false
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
        packagings.isEmpty() -> null
        packagings.size == 1 -> packagings.first()
        else -> "altro"
    }
    out.put("cargoDescription", desc?.let { JsonPrimitive(it) } ?: JsonNull)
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
    pickupAt: MutableState<LocalDateTime>,
    deliveryAt: MutableState<LocalDateTime>,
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
    put("tripNumber", tripNumber.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
    put("externalRef", externalRef.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
    put("status", JsonPrimitive(status.value))
    // Unlike the other ids, a null client omits the key entirely instead of sending an explicit
    // null.
    clientId.value?.let { put("clientId", JsonPrimitive(it)) }
    put("vehicleId", vehicleId.value?.let { JsonPrimitive(it) } ?: JsonNull)
    put("trailerId", trailerId.value?.let { JsonPrimitive(it) } ?: JsonNull)
    put("primaryDriverId", driver1Id.value?.let { JsonPrimitive(it) } ?: JsonNull)
    put("secondDriverId", driver2Id.value?.let { JsonPrimitive(it) } ?: JsonNull)

    // Pickup / delivery: the form values fill both the scheduled and the actual times
    put("scheduledPickupAt", pickupAt.value.localToIso()?.let { JsonPrimitive(it) } ?: JsonNull)
    put("actualPickupAt", pickupAt.value.localToIso()?.let { JsonPrimitive(it) } ?: JsonNull)
    put("scheduledDeliveryAt", deliveryAt.value.localToIso()?.let { JsonPrimitive(it) } ?: JsonNull)
    put("actualDeliveryAt", deliveryAt.value.localToIso()?.let { JsonPrimitive(it) } ?: JsonNull)

    // Cargo rows merged into flat fields
    flattenCargo(cargoRows, this)

    // ADR
    put("isAdr", JsonPrimitive(isAdr.value))
    // When isAdr is false, any typed ADR class is sent as null.
    val adrClassClean = adrClass.value.trim().takeIf { it.isNotBlank() && isAdr.value }
    put("adrClass", adrClassClean?.let { JsonPrimitive(it) } ?: JsonNull)

    // Pricing
    put("pricingType", pricingType.value.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
    // A decimal comma is accepted, so "12,50" becomes 12.5. Text that doesn't parse is sent as
    // null.
    put("pricingAmount", pricingAmount.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
    put("totalInvoice", totalInvoice.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)

    // Subcontracting — always included, as explicit nulls when not subcontracted.
    if (subvezione.value && subVendorId.value != null) {
        put("subcontractorVendorId", JsonPrimitive(subVendorId.value!!))
        put("subcontractorCost", subCost.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("subcontractorInvoiceRef", subInvoiceRef.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
    } else {
        // A trip flagged as subcontracted but with no vendor chosen also lands here, so any
        // entered cost and invoice ref are dropped.
        put("subcontractorVendorId", JsonNull)
        put("subcontractorCost", JsonNull)
        put("subcontractorInvoiceRef", JsonNull)
    }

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
