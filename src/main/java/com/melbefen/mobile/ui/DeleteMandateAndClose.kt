/*
 * Deletes a mandate through the view model and calls onClose only after the deletion returns
 * without throwing; on failure nothing closes and actionError gets the text.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.MandateDto

suspend fun deleteMandateAndClose(
    vm: AppViewModel,
    m: MandateDto,
    onClose: () -> Unit,
    actionError: MutableState<String>,
) {
    try {
        vm.deleteMandate(m.id)
        onClose()
    } catch (e: ApiException) {
        // A non-null ApiException message is shown as is; a null message or any other exception
        // yields the fixed text.
        actionError.value = e.message ?: "Eliminazione non riuscita."
    } catch (e: Exception) {
        actionError.value = "Eliminazione non riuscita."
    }
}
