/*
 * Deletes one tank through the view model and turns any failure into a message in the shared error
 * state, so the caller never sees the exception.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.FuelTankDto

import kotlinx.coroutines.CoroutineScope

internal class DeleteTankAction(
    private val vm: AppViewModel,
    private val tk: FuelTankDto,
    private val actionError: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            vm.deleteFuelTank(tk.id)
        } catch (e: ApiException) {
            // An API error with a null message falls back to the generic text.
            actionError.value = e.message ?: "Eliminazione non riuscita."
        } catch (_: Exception) {
            actionError.value = "Eliminazione non riuscita."
        }
    }
}
