/*
 * Builds the tank form's JSON payload from caller-owned field states and submits it through the
 * view model with the existing tank's id, or null for a new tank. An ApiException shows its
 * message and any other exception a generic message. The saving flag is reset in finally whatever
 * the outcome.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.FuelTankDto
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Salvataggio del form cisterna: costruisce il payload JSON e lo passa al
 * ViewModel; in caso di errore ne mostra il messaggio.
 */
@Suppress("LongParameterList")
internal suspend inline fun saveTankForm(
    vm: AppViewModel,
    existing: FuelTankDto?,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    fuelType: MutableState<String>,
    capacity: MutableState<String>,
    threshold: MutableState<String>,
    notes: MutableState<String>,
    current: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val payload = buildJsonObject {
            put("name", name.value.trim())
            put("fuelType", fuelType.value)
            // When numOrNull returns null, the key is sent as explicit JSON null rather than left
            // out.
            put("capacityLiters", numOrNull(capacity.value)?.let { JsonPrimitive(it) } ?: JsonNull)
            put("alertThresholdLiters", numOrNull(threshold.value)?.let { JsonPrimitive(it) } ?: JsonNull)
            put("notes", notes.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            // Per una cisterna esistente i litri attuali si inviano solo se compilati.
            if (existing == null || current.value.trim().isNotBlank()) {
                // This falls back to 0.0 when numOrNull gives null, so a new tank with an empty
                // field sends 0.0, and so does any non-blank value that numOrNull rejects.
                put("currentLiters", JsonPrimitive(numOrNull(current.value) ?: 0.0))
            }
        }
        vm.saveFuelTank(existing?.id, payload)
        // This runs only if saveFuelTank returns without throwing, so on failure the form stays
        // open to show the error.
        onDismiss()
    } catch (e: ApiException) {
        error.value = e.message
    } catch (_: Exception) {
        error.value = "Errore inatteso."
    } finally {
        saving.value = false
    }
}
