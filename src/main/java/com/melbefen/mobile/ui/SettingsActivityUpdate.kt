/*
 * Saves a new activity type through the view model and reports the outcome in Compose state owned
 * by the caller. Success clears the error flag and shows a confirmation, an ApiException shows its
 * own message, and any other exception shows a generic text.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException

/** Aggiorna e salva il tipo di attivita`. */
internal suspend fun updateActivityType(
    model: AppViewModel,
    value: String,
    activityStatus: MutableState<String>,
    activityErr: MutableState<Boolean>,
    savingActivity: MutableState<Boolean>,
) {
    try {
        model.updateActivityType(value)
        activityErr.value = false
        activityStatus.value = "Tipo attivita` aggiornato."
    } catch (e: ApiException) {
        activityErr.value = true
        activityStatus.value = e.message
    } catch (e: Exception) {
        activityErr.value = true
        activityStatus.value = "Errore inatteso."
    } finally {
        // Clears the saving flag on every exit path, so the caller's busy state never stays stuck.
        savingActivity.value = false
    }
}
