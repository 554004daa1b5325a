/*
 * Deletes a DDT through the view model, closing the detail on success and otherwise putting a
 * message in actionError for display.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.DdtDto

internal suspend fun deleteDdtDetail(
    model: AppViewModel,
    dto: DdtDto,
    onClose: () -> Unit,
    actionError: MutableState<String?>
) {
    try {
        model.deleteDdtDoc(dto.id)
        // Reached only if the delete call returned without throwing.
        onClose()
    } catch (e: ApiException) {
        // The API's own message is shown; other failures get a generic text.
        actionError.value = e.message
    } catch (e: Exception) {
        actionError.value = "Eliminazione non riuscita."
    }
}
