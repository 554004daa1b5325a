/*
 * Downloads an invoice's PDF and opens it, toasting a message when the bytes are empty or a call
 * throws.
 */
package com.melbefen.mobile.ui

import android.content.Context

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.InvoiceDetailDto

internal suspend fun openInvoicePdf(vm: AppViewModel, id: String, context: Context, d: InvoiceDetailDto) {
    try {
        val bytes = vm.downloadInvoicePdf(id)
        if (bytes.isEmpty()) {
            toast(context, "PDF non disponibile.")
            return
        }
        // Uses the id when the invoice number is null.
        openPdfBytes(context, bytes, "documento-${(d.number ?: id).cleanName()}.pdf")
    } catch (ex: Exception) {
        toast(context, friendlyMessage(ex))
    }
}
