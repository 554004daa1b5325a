/*
 * Clears an invoice's paid status through the view model, raising busy during the call and
 * toasting any failure instead of rethrowing.
 */
package com.melbefen.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel

internal suspend fun markInvoiceUnpaid(
    vm: AppViewModel,
    id: String,
    busy: MutableState<Boolean>,
    reloadTick: MutableIntState,
    context: Context,
) {
    busy.value = true
    try {
        // A null date accompanies the false paid flag.
        vm.markInvoicePaid(id, false, null)
        reloadTick.intValue = reloadTick.intValue + 1
    } catch (ex: Exception) {
        toast(context, friendlyMessage(ex))
    } finally {
        busy.value = false
    }
}
