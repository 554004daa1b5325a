package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel

/** Deletes the document, then calls onDeleted; errors are shown as a toast. */
internal suspend fun deleteInvoice(
    vm: AppViewModel, id: String, onDeleted: () -> Unit,
    busy: MutableState<Boolean>, context: Context,
) {
    // Set before the call and cleared in finally, so busy resets on success and on failure.
    busy.value = true
    try {
        vm.deleteInvoiceDoc(id)
        // Runs only if deleteInvoiceDoc returned without throwing.
        onDeleted()
    } catch (e: Exception) { toast(context, friendlyMessage(e)) }
    finally { busy.value = false }
}
