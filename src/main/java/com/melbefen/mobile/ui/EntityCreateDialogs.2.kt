package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import java.time.LocalDate
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Builds the create payload from the form state, sends it and reports the outcome through error;
 * optional fields that are empty or unparsable are left out of the JSON, not sent as null.
 */
internal suspend fun submitVehicleCreate(
    vm: AppViewModel,
    onCreated: (String) -> Unit,
    plate: MutableState<String>,
    vehicleType: MutableState<String>,
    vin: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    year: MutableState<String>,
    status: MutableState<String>,
    ownership: MutableState<String>,
    fuelType: MutableState<String>,
    capacityKg: MutableState<String>,
    euroClass: MutableState<String>,
    tireBrand: MutableState<String>,
    atpCertified: MutableState<Boolean>,
    adrAuthorized: MutableState<Boolean>,
    currentKm: MutableState<String>,
    revisionExpiresAt: MutableState<LocalDate?>,
    tachographCheckExpiresAt: MutableState<LocalDate?>,
    atpExpiresAt: MutableState<LocalDate?>,
    adrCertificateExpiresAt: MutableState<LocalDate?>,
    extinguisherExpiresAt: MutableState<LocalDate?>,
    bolloPaidUntil: MutableState<LocalDate?>,
    fuelConsumption: MutableState<String>,
    costPerKm: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val payload = buildJsonObject {
            // Plate, type, status, ownership and the two flags are always sent, even when blank or
            // false.
            put("plate", JsonPrimitive(plate.value.trim()))
            put("vehicleType", JsonPrimitive(vehicleType.value))
            vin.value.trim().takeIf { it.isNotBlank() }?.let { put("vin", JsonPrimitive(it)) }
            brand.value.trim().takeIf { it.isNotBlank() }?.let { put("brand", JsonPrimitive(it)) }
            model.value.trim().takeIf { it.isNotBlank() }?.let { put("model", JsonPrimitive(it)) }
            // Only a whole number survives: "2019" is sent as 2019, while "" or "20a9" drops the
            // key.
            year.value.toIntOrNull()?.let { put("year", JsonPrimitive(it)) }
            put("status", JsonPrimitive(status.value))
            put("ownership", JsonPrimitive(ownership.value))
            fuelType.value.takeIf { it.isNotBlank() }?.let { put("fuelType", JsonPrimitive(it)) }
            capacityKg.value.toIntOrNull()?.let { put("capacityKg", JsonPrimitive(it)) }
            euroClass.value.trim().takeIf { it.isNotBlank() }?.let { put("euroClass", JsonPrimitive(it)) }
            tireBrand.value.trim().takeIf { it.isNotBlank() }?.let { put("tireBrand", JsonPrimitive(it)) }
            put("atpCertified", JsonPrimitive(atpCertified.value))
            put("adrAuthorized", JsonPrimitive(adrAuthorized.value))
            currentKm.value.toIntOrNull()?.let { put("currentKm", JsonPrimitive(it)) }
            isoDate(revisionExpiresAt.value)?.let { put("revisionExpiresAt", JsonPrimitive(it)) }
            isoDate(tachographCheckExpiresAt.value)?.let {
                put("tachographCheckExpiresAt", JsonPrimitive(it))
            }
            isoDate(atpExpiresAt.value)?.let { put("atpExpiresAt", JsonPrimitive(it)) }
            isoDate(adrCertificateExpiresAt.value)?.let {
                put("adrCertificateExpiresAt", JsonPrimitive(it))
            }
            isoDate(extinguisherExpiresAt.value)?.let {
                put("extinguisherExpiresAt", JsonPrimitive(it))
            }
            isoDate(bolloPaidUntil.value)?.let { put("bolloPaidUntil", JsonPrimitive(it)) }
            // Accept decimal comma as well as decimal point
            fuelConsumption.value.replace(",", ".").toDoubleOrNull()?.let {
                put("fuelConsumptionL100km", JsonPrimitive(it))
            }
            costPerKm.value.replace(",", ".").toDoubleOrNull()?.let { put("costPerKm", JsonPrimitive(it)) }
            notes.value.trim().takeIf { it.isNotBlank() }?.let { put("notes", JsonPrimitive(it)) }
        }
        // A null id means the record exists but onCreated is never called, so only the message is
        // shown.
        vm.createVehicle(payload)?.let(onCreated) ?: run { error.value = "Creato ma id mancante." }
    } catch (e: ApiException) {
        error.value = e.message
    } catch (_: Exception) {
        error.value = "Errore inatteso."
    } finally {
        // Runs on success and on every failure, so the saving state is always cleared.
        saving.value = false
    }
}
