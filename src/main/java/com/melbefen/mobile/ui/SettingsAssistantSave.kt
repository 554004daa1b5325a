/*
 * Saves the assistant's allowed workspace ids and the actions switch through the view model, then
 * reports the outcome in Compose state owned by the caller. Unlike the other settings savers, it
 * also checks the returned result, so a failure can arrive without any exception.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException

/** Salva l'allow-list degli spazi di lavoro l'attivazione delle azioni. */
internal suspend fun saveAssistantSettings(
    model: AppViewModel,
    allowed: MutableState<Set<String>>,
    actionsEnabled: MutableState<Boolean>,
    status: MutableState<String>,
    isError: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        val res = model.saveAssistantSettings(allowed.value.toList(), actionsEnabled.value)
        if (res.ok) {
            isError.value = false
            status.value = "Impostazioni salvate."
            // Overwrites the local selection with the ids the server returned, so the screen shows
            // what was actually stored.
            allowed.value = res.allowedWorkspaceIds.toSet()
        } else {
            isError.value = true
            // A not-ok result with a null error falls back to a generic message.
            status.value = res.error ?: "Errore nel salvataggio."
        }
    } catch (e: ApiException) {
        isError.value = true
        status.value = e.message
    } catch (e: Exception) {
        isError.value = true
        status.value = "Errore inatteso."
    } finally {
        saving.value = false
    }
}
