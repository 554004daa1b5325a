package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.DriverDto

/** Elimina l'autista esistente; in caso di errore imposta il messaggio e in ogni caso chiude lo stato di salvataggio. */
internal suspend fun driverFormDeleteAction(vm: AppViewModel, existing: DriverDto, onDeleted: (() -> Unit)?, errorState: MutableState<String?>, savingState: MutableState<Boolean>) {
    try {
        vm.deleteDriver(existing.id)
        // Runs only after deleteDriver returns. If it throws, the handlers below catch that too.
        onDeleted?.invoke()
    } catch (e: ApiException) {
        errorState.value = e.message
    } catch (e: Exception) {
        errorState.value = "Operazione non riuscita."
    } finally {
        savingState.value = false
    }
}
