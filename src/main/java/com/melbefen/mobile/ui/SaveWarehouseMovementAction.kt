/*
 * Builds a JSON movement body from the form states and posts it for one item through the view
 * model. Success calls onSaved, a failure sets an error message, and the saving flag is cleared
 * afterward.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException

import java.time.LocalDate

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun saveWarehouseMovementAction(
    vm: AppViewModel,
    itemId: String,
    onSaved: () -> Unit,
    qtyVal: Double?,
    type: MutableState<String>,
    date: MutableState<LocalDate>,
    vehicleId: MutableState<String>,
    reason: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val body = buildJsonObject {
            put("type", JsonPrimitive(type.value))
            // A null quantity is sent as 0.0 rather than being omitted.
            put("quantity", JsonPrimitive(qtyVal ?: 0.0))
            put("movementDate", JsonPrimitive(whIsoDate(date.value)))
            // A blank vehicle id becomes an explicit JSON null; it is checked without trimming,
            // unlike reason.
            put("vehicleId", vehicleId.value.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            // Trimmed first, so "  x " is sent as "x" and whitespace-only input as null.
            put("reason", reason.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
        }
        vm.addWarehouseMovement(itemId, body)
        onSaved()
    } catch (e: ApiException) {
        // API failures show their own message; any other exception gets the generic fallback
        // below.
        error.value = e.message
    } catch (_: Exception) {
        error.value = "Errore inatteso."
    } finally {
        saving.value = false
    }
}
