/*
 * Removes one movement of an item through the view model, then increments reloadKey to trigger the
 * page reload. On failure it writes a message to movError instead. In every case it clears
 * deletingMov afterwards.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.WarehouseItemDto
import com.melbefen.mobile.data.WarehouseMovementDto

/** Annulla il movimento e fa ricaricare la pagina. */
internal suspend fun runWarehouseMovementDeletion(
    vm: AppViewModel,
    item: WarehouseItemDto,
    m: WarehouseMovementDto,
    reloadKey: MutableIntState,
    movError: MutableState<String?>,
    deletingMov: MutableState<Boolean>,
) {
    try {
        vm.deleteWarehouseMovement(item.id, m.id)
        // Incremented only after the deletion succeeds, so a failed call does not trigger a
        // reload.
        reloadKey.intValue += 1
    } catch (e: ApiException) {
        movError.value = e.message
    } catch (e: Exception) {
        // Any error other than ApiException shows this fixed text instead of its own message.
        movError.value = "Annullamento non riuscito."
    } finally {
        deletingMov.value = false
    }
}
