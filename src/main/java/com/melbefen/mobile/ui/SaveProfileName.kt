/*
 * Pushes the current name to the view model and mirrors the outcome into caller-owned Compose
 * state. The saving flag is cleared in finally on success or failure.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException

internal suspend fun saveProfileName(
    vm: AppViewModel,
    name: MutableState<String>,
    isError: MutableState<Boolean>,
    status: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        // The name is read once, when the call starts, so edits made during the save are not sent.
        vm.updateProfileName(name.value); isError.value = false; status.value = "Nome aggiornato."
    } catch (e: ApiException) {
        // API failures show the exception's own message; any other exception gets the generic
        // text.
        isError.value = true; status.value = e.message
    } catch (e: Exception) { isError.value = true; status.value = "Errore inatteso." }
    finally { saving.value = false }
}
