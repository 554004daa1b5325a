/*
 * Sends a new fuel price, or null to remove it, through the view model and reports the outcome
 * into caller-owned Compose state. The saving flag is reset in finally whether the call succeeds
 * or throws.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException

/** Salva il prezzo del carburante (null = rimosso). */
internal suspend fun saveFuelPrice(vm: AppViewModel, parsed: Double?, fuelErr: MutableState<Boolean>, fuelStatus: MutableState<String>, savingFuel: MutableState<Boolean>) {
    try {
        vm.updateFuelPrice(parsed)
        // A null price picks the removal message, so the same call serves both clearing and
        // updating.
        fuelErr.value = false; fuelStatus.value = if (parsed == null) "Prezzo rimosso." else "Prezzo aggiornato."
    } catch (e: ApiException) { fuelErr.value = true; fuelStatus.value = e.message }
    catch (e: Exception) { fuelErr.value = true; fuelStatus.value = "Errore inatteso." }
    finally { savingFuel.value = false }
}
