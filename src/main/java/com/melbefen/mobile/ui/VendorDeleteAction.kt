/*
 * Runs a vendor deletion through the view model and writes the outcome into Compose state owned by
 * the caller.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.VendorDto

/**
 * Deletes the vendor being edited. Failures are reported through [error];
 * [saving] is cleared whatever the outcome.
 */
class VendorDeleteAction(
    private val vm: AppViewModel,
    private val existing: VendorDto,
    private val onDeleted: (() -> Unit)?,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
) {
    suspend fun delete() {
        try {
            vm.deleteVendor(existing.id)
            // Reached only when deleteVendor returns without throwing, so the callback never runs
            // after a failed delete.
            onDeleted?.invoke()
        } catch (e: ApiException) {
            // This clause must stay before the general Exception one, or the API's own message
            // would be replaced by the generic text.
            error.value = e.message
        } catch (e: Exception) {
            error.value = "Operazione non riuscita."
        } finally {
            saving.value = false
        }
    }
}
