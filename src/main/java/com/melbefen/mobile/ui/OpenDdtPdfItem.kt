/*
 * Passes a DDT list item, along with the context and view model, straight to openDdtPdf.
 */
package com.melbefen.mobile.ui

import android.content.Context

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.DdtListItem

private suspend fun openDdtPdfItem(context: Context, vm: AppViewModel, item: DdtListItem) {
    openDdtPdf(context, vm, item)
}
