/*
 * Saves the name held in wsName through the view model and reports success or failure in Compose
 * state owned by the caller. It follows the same pattern as the activity-type save.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException

/** Aggiorna e salva il nuovo nome dello spazio di lavoro. */
internal suspend fun updateWorkspaceName(
    model: AppViewModel,
    wsName: MutableState<String>,
    nameStatus: MutableState<String>,
    nameErr: MutableState<Boolean>,
    savingName: MutableState<Boolean>,
) {
    try {
        // Sends the text unchanged, with no trimming or blank check here.
        model.updateWorkspaceName(wsName.value)
        nameErr.value = false
        nameStatus.value = "Nome aggiornato."
    } catch (e: ApiException) {
        nameErr.value = true
        nameStatus.value = e.message
    } catch (e: Exception) {
        // Coroutine cancellation is also an Exception, so it lands here and shows the generic
        // message.
        nameErr.value = true
        nameStatus.value = "Errore inatteso."
    } finally {
        savingName.value = false
    }
}
