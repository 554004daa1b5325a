/*
 * Deletes a warehouse item through the view model and routes the outcome into caller-owned Compose
 * states: the callback runs on success, and a message is set on failure.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.WarehouseItemDto

internal suspend fun deleteWarehouseItemAction(
    vm: AppViewModel,
    existing: WarehouseItemDto,
    onDeleted: (() -> Unit)?,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        vm.deleteWarehouseItem(existing.id)
        onDeleted?.invoke()
    } catch (e: ApiException) {
        error.value = e.message
    } catch (_: Exception) {
        error.value = "Eliminazione non riuscita."
    } finally {
        // Reset on every exit path, including the errors caught above.
        saving.value = false
    }
}
