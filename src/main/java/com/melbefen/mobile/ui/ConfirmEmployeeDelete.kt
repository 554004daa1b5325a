/*
 * Deletes an employee through the view model and reports the outcome through caller-owned state:
 * the optional callback on success, a message in error on failure. It never sets saving to true
 * itself and only clears it once the attempt ends.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.EmployeeDto

/**
 * Elimina il dipendente e poi richiama [onDeleted]; in caso di errore
 * valorizza [error]. Alla fine [saving] torna sempre a false.
 */
internal suspend fun confirmEmployeeDelete(
    vm: AppViewModel, existing: EmployeeDto, onDeleted: (() -> Unit)?,
    error: MutableState<String?>, saving: MutableState<Boolean>
) {
    try {
        vm.deleteEmployee(existing.id)
        // Runs only after deleteEmployee returns without throwing; a null callback is skipped.
        onDeleted?.invoke()
    } catch (e: ApiException) {
        // Caught before the generic branch so API errors keep their own message.
        error.value = e.message
    } catch (e: Exception) {
        // Any other exception gets this fixed text, so its own message is never shown.
        error.value = "Operazione non riuscita."
    } finally {
        // Reached on every path, including uncaught throwables.
        saving.value = false
    }
}
