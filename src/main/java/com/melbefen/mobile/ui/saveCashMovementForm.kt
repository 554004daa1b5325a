/*
 * Turns the cash-movement form's state into a JSON object, saves it through
 * `AppViewModel.saveCashMovement`, and reports the result through the callbacks and the error
 * state. A returned id goes to `onSaved`. A null id calls `onDismiss`. Failures become a message
 * in `errorState`. `savingState` is set to false in `finally`, whether the save succeeds or
 * throws.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.CashMovementDto
import java.time.LocalDate
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun saveCashMovementForm(
    vm: AppViewModel,
    existing: CashMovementDto?,
    onSaved: (String) -> Unit,
    onDismiss: () -> Unit,
    amountValue: Double?,
    isCreate: Boolean,
    typeState: MutableState<String>,
    movementDateState: MutableState<LocalDate>,
    descriptionState: MutableState<String>,
    referenceNumberState: MutableState<String>,
    counterpartyTypeState: MutableState<String>,
    counterpartyIdState: MutableState<String>,
    clientOptions: List<Pair<String, String>>,
    counterpartyNameState: MutableState<String>,
    relatedClientIdState: MutableState<String>,
    relatedVehicleIdState: MutableState<String>,
    vehicleExpenseKindState: MutableState<String>,
    notesState: MutableState<String>,
    scheduledState: MutableState<Boolean>,
    dueDateState: MutableState<LocalDate>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>
) {
    try {
        val json = buildJsonObject {
            put("type", JsonPrimitive(typeState.value))
            put("movementDate", JsonPrimitive(isoDate(movementDateState.value)))
            // A null `amountValue` goes through the nullable `Number` overload of `JsonPrimitive`,
            // so `amount` is sent as JSON null.
            put("amount", JsonPrimitive(amountValue))
            put("currency", JsonPrimitive("EUR"))
            put("description", JsonPrimitive(descriptionState.value.trim()))
            // A blank reference number leaves the key out entirely, unlike the related ids below.
            referenceNumberState.value.trim().ifBlank { null }
                ?.let { ref -> put("referenceNumber", JsonPrimitive(ref)) }
            put("counterpartyType", JsonPrimitive(counterpartyTypeState.value))
            // For a client, `counterpartyId` is sent untrimmed, and its name is taken from the
            // `(id, name)` pairs in `clientOptions`; an id missing from the list sends only the
            // id, and a blank id sends neither.
            if (counterpartyTypeState.value == "client") {
                counterpartyIdState.value.ifBlank { null }
                    ?.let { cid ->
                        put("counterpartyId", JsonPrimitive(cid))
                        val cname = clientOptions.find { it.first == cid }?.second
                        if (cname != null) put("counterpartyName", JsonPrimitive(cname))
                    }
            } else {
                counterpartyNameState.value.trim().ifBlank { null }
                    ?.let { put("counterpartyName", JsonPrimitive(it)) }
            }
            // These three keys are always present, as JSON null when their field is blank.
            put(
                "relatedClientId",
                relatedClientIdState.value.ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull
            )
            put(
                "relatedVehicleId",
                relatedVehicleIdState.value.ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull
            )
            put(
                "vehicleExpenseKind",
                vehicleExpenseKindState.value.ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull
            )
            notesState.value.trim().ifBlank { null }
                ?.let { n -> put("notes", JsonPrimitive(n)) }
            // The due date and payment status are sent only on create. For example, an "income"
            // movement with `scheduled` true gets `dueDate` null and no `paymentStatus`.
            if (isCreate) {
                // Only scheduled expenses carry a due date
                val scheduled =
                    if (
                        typeState.value == "expense" &&
                        scheduledState.value
                    ) {
                        isoDate(dueDateState.value)
                    } else {
                        null
                    }
                put(
                    "dueDate",
                    scheduled?.let { JsonPrimitive(it) } ?: JsonNull
                )
                if (scheduled != null) {
                    put("paymentStatus", JsonPrimitive("scheduled"))
                }
            }
        }
        // `existing?.id` is null when no movement was passed in.
        val id = vm.saveCashMovement(existing?.id, json)
        if (id != null) onSaved(id) else onDismiss()
    } catch (e: ApiException) {
        errorState.value = e.message
    } catch (e: Exception) {
        // Any other exception shows this fixed message instead of its own text.
        errorState.value = "Errore inatteso."
    } finally {
        savingState.value = false
    }
}
