package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.SignatureRequestDto

suspend fun cancelAndReloadSignatures(model: AppViewModel, dto: SignatureRequestDto, employeeId: String, items: MutableState<List<SignatureRequestDto>?>, msg: MutableState<String?>) {
    // A failed cancellation is ignored; the list is reloaded either way.
    runCatching { model.cancelSignatureRequest(dto.id) }
    // Runs only after the cancel call returns or fails, so the reloaded list reflects the outcome.
    reloadSignatures(model, employeeId, items, msg)
}
