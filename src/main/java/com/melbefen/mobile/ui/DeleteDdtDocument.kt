/*
 * Deletes a DDT document through the view model and reports the outcome to the caller's state: the
 * callback runs on success, an error message is set on failure, and the saving flag is cleared
 * either way.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.DdtDto

suspend fun deleteDdtDocument(
    vm: AppViewModel,
    existing: DdtDto,
    onDeleted: (() -> Unit)?,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        vm.deleteDdtDoc(existing.id)
        onDeleted?.invoke()
    } catch (e: ApiException) {
        error.value = e.message
    } catch (e: Exception) {
        // ApiException is caught first so that its own message is shown, and any other exception
        // gets this fixed message.
        error.value = "Eliminazione non riuscita."
    } finally {
        saving.value = false
    }
}
