/*
 * Builds a JSON body from the category form's state holders and sends it through the view model.
 * On success it closes the dialog; on failure it writes a message into errorState. Either way,
 * savingState is cleared at the end.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.WarehouseCategoryDto
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun saveWarehouseCategory(
    vm: AppViewModel,
    existing: WarehouseCategoryDto?,
    onDismiss: () -> Unit,
    nameState: MutableState<String>,
    kindState: MutableState<String>,
    unitState: MutableState<String>,
    qtyState: MutableState<String>,
    descriptionState: MutableState<String>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        val body =
            buildJsonObject {
                put("name", JsonPrimitive(nameState.value.trim()))
                put("kind", JsonPrimitive(kindState.value))
                // Blank optional fields are sent as JSON null
                val u = unitState.value
                put("defaultUnit", if (u.isBlank()) JsonNull else JsonPrimitive(u))
                // The quantity text goes through whDouble, and a null result is sent as JSON null
                // instead of a number.
                val q = qtyState.value.whDouble()
                put("defaultQuantity", if (q != null) JsonPrimitive(q) else JsonNull)
                val d = descriptionState.value.trim()
                put("description", if (d.isNotBlank()) JsonPrimitive(d) else JsonNull)
            }
        // When existing is null, as for a new category, a null id is passed. onDismiss runs only
        // if this call returns without throwing.
        vm.saveWarehouseCategory(existing?.id, body)
        onDismiss()
    } catch (e: ApiException) {
        // ApiException messages are shown as they are, while any other exception gets the fixed
        // generic text below.
        errorState.value = e.message
    } catch (e: Exception) {
        errorState.value = "Errore inatteso."
    } finally {
        // Runs after success and after either error, so the saving flag is reset even once the
        // dialog has been dismissed.
        savingState.value = false
    }
}
