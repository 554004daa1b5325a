/*
 * Sends the import rows to the view model for the chosen entity and mode, then writes the outcome
 * into the screen's Compose state holders. On success it stores the response and resets the rows,
 * credit counters, file errors and picked files. Otherwise it sets a user-facing message in
 * applyError, and the importing flag is cleared at the end.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException

/** Applica l'importazione delle righe e aggiorna lo stato della schermata in base all'esito. */
internal suspend fun runImportApply(
    model: AppViewModel,
    entity: ImpEntity,
    payload: List<Map<String, String>>,
    mode: androidx.compose.runtime.MutableState<String>,
    applyResult: androidx.compose.runtime.MutableState<com.melbefen.mobile.data.DataImportApplyResponse?>,
    rows: androidx.compose.runtime.MutableState<List<ImpRow>?>,
    creditsCharged: androidx.compose.runtime.MutableState<Int>,
    creditsBalance: androidx.compose.runtime.MutableState<Int?>,
    creditsMetered: androidx.compose.runtime.MutableState<Boolean>,
    fileErrors: androidx.compose.runtime.MutableState<List<String>>,
    files: androidx.compose.runtime.MutableState<List<PickedFile>>,
    applyError: androidx.compose.runtime.MutableState<String?>,
    importing: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        // The mode is read from its state holder at call time.
        val res = model.importApply(entity.key, mode.value, payload)
        if (res.success) {
            applyResult.value = res
            // Pulizia lato UI: righe, crediti e file selezionati azzerati
            rows.value = null
            creditsCharged.value = 0
            creditsBalance.value = null
            creditsMetered.value = false
            fileErrors.value = emptyList()
            files.value = emptyList()
        } else if (res.code == "VEHICLE_LIMIT") {
            val lim = res.limit
            val cur = res.current
            // With limit 5 and current 4 the suffix is " (limite 5, attuali 4)". With a null
            // current it is " (limite 5)". A null limit gives an empty suffix even if current is
            // set.
            val suffix = lim?.let { " (limite $it${cur?.let { ", attuali $it" } ?: ""})" } ?: ""
            applyError.value = "Limite mezzi del piano raggiunto$suffix. Aggiorna il piano dal gestionale web."
        } else {
            applyError.value = res.error ?: "Importazione non riuscita."
        }
    } catch (e: ApiException) {
        // The exception's own message is shown when it has one.
        applyError.value = e.message ?: "Importazione non riuscita."
    } catch (e: Exception) {
        applyError.value = "Importazione non riuscita."
    } finally {
        // Running in finally clears the flag on success, on failure and after a caught exception
        // alike.
        importing.value = false
    }
}
