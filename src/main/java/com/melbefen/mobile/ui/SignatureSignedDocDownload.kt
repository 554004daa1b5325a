/*
 * Fetches the signed PDF for a signature request by its id and opens it; failures are reported
 * through the message state.
 */
package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.SignatureRequestDto

internal suspend fun downloadSignatureSignedDoc(context: Context, vm: AppViewModel, dto: SignatureRequestDto, msg: MutableState<String?>) {
    try {
        val bytes = vm.signatureSignedDoc(dto.id)
        // With id 42 the name becomes "firmato-42.pdf".
        openBytes(context, bytes, "firmato-${dto.id}.pdf", "application/pdf")
    } catch (e: Throwable) {
        // Errors that are not ApiException get the fixed text.
        msg.value = (e as? ApiException)?.message ?: "Download non riuscito."
    }
}
