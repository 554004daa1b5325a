/*
 * Sends the trimmed form fields to the view model as JSON, clears the form on success and puts
 * failures into the error state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun saveAccSetup(
    vm: AppViewModel,
    providerName: MutableState<String>,
    account: MutableState<String>,
    email: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        vm.createFuelCardProvider(
            buildJsonObject {
                put("providerName", JsonPrimitive(providerName.value.trim()))
                // A blank field is sent as JSON null, because JsonPrimitive of a null String
                // yields JsonNull.
                put("accountNumber", JsonPrimitive(account.value.trim().ifBlank { null }))
                put("contactEmail", JsonPrimitive(email.value.trim().ifBlank { null }))
                put("notes", JsonPrimitive(notes.value.trim().ifBlank { null }))
            },
        )
        // Runs only when the request does not throw.
        providerName.value = "DKV"; account.value = ""; email.value = ""; notes.value = ""
    } catch (e: ApiException) {
        // API errors show their own message, and any other exception gets the generic text.
        error.value = e.message
    } catch (e: Exception) {
        error.value = "Errore di salvataggio."
    } finally {
        // Saving is cleared on every outcome.
        saving.value = false
    }
}
