/*
 * Turns the refuel sheet's field values into a fuel log JSON body and submits it through the view
 * model, closing the sheet only once that call returns. Exceptions are caught into the error
 * state, and saving is always cleared.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import java.time.LocalDate
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Builds the fuel log payload from the sheet state, submits it and reports failures through [error].
internal suspend fun refuelSheetSave(
    vm: AppViewModel,
    onDismiss: () -> Unit,
    liters: Double?,
    isTank: Boolean,
    priceVal: Double?,
    effectiveAmount: Double?,
    vehicleId: MutableState<String>,
    driverId: MutableState<String>,
    date: MutableState<LocalDate>,
    km: MutableState<String>,
    fullTank: MutableState<Boolean>,
    source: MutableState<String>,
    tankId: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val body = buildJsonObject {
            put("vehicleId", JsonPrimitive(vehicleId.value))
            // A blank driver is sent as an explicit JSON null rather than left out of the body.
            put("driverId", driverId.value.ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("refuelDate", JsonPrimitive(isoDate(date.value)))
            put("liters", JsonPrimitive(liters))
            // Odometer is added only when numOrNull returns a value for the typed kilometres.
            numOrNull(km.value)?.let { put("odometerKm", JsonPrimitive(it.toInt())) }
            put("isFullTank", JsonPrimitive(fullTank.value))
            put("refuelSource", JsonPrimitive(source.value))
            // Tank refuels send only tankId; other sources send price and amount, each only when
            // non-null.
            if (isTank) put("tankId", JsonPrimitive(tankId.value))
            else {
                priceVal?.let { put("pricePerLiter", JsonPrimitive(it)) }
                effectiveAmount?.let { put("amountEur", JsonPrimitive(it)) }
            }
            // Notes are trimmed, and whitespace-only text leaves the key out.
            val n = notes.value.trim(); if (n.isNotBlank()) put("notes", JsonPrimitive(n))
        }
        vm.createFuelLog(body)
        onDismiss()
    } catch (e: ApiException) {
        // API errors show their own message.
        error.value = e.message
    } catch (e: Exception) {
        error.value = "Errore inatteso."
    } finally {
        saving.value = false
    }
}
