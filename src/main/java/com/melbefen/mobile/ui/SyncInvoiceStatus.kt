/*
 * Asks the view model to resync one invoice's status and toasts whether anything changed; busy is
 * reset in finally, even when the call throws.
 */
package com.melbefen.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel

internal suspend fun syncInvoiceStatus(
    vm: AppViewModel,
    id: String,
    busy: MutableState<Boolean>,
    context: Context,
    reloadTick: MutableIntState,
) {
    busy.value = true
    try {
        val res = vm.syncInvoice(id)
        toast(
            context,
            if (res.changed) "Stato aggiornato da A-Cube." else "Nessun aggiornamento: stato invariato.",
        )
        // An unchanged result skips the bump, so no reload is signalled.
        if (res.changed) reloadTick.intValue = reloadTick.intValue + 1
    } catch (ex: Exception) {
        toast(context, friendlyMessage(ex))
    } finally {
        busy.value = false
    }
}
