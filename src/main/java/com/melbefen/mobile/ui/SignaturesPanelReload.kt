package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.SignatureRequestDto

/**
 * Passes every argument unchanged to loadSignatureRequests; cancelAndReloadSignatures reaches
 * it through here.
 */
suspend fun reloadSignatures(model: AppViewModel, employeeId: String, items: MutableState<List<SignatureRequestDto>?>, msg: MutableState<String?>) {
    loadSignatureRequests(model, employeeId, items, msg)
}
