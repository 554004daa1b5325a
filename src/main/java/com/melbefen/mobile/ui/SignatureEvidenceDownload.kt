/*
 * Fetches the evidence PDF for a signature request by its id and opens it; failures are reported
 * through the message state.
 */
package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.SignatureRequestDto

internal suspend fun downloadSignatureEvidence(context: Context, vm: AppViewModel, dto: SignatureRequestDto, msg: MutableState<String?>) {
    try {
        val bytes = vm.signatureEvidence(dto.id)
        // With id 42 the name becomes "evidenza-42.pdf".
        openBytes(context, bytes, "evidenza-${dto.id}.pdf", "application/pdf")
    } catch (e: Throwable) {
        // Errors that are not ApiException get the fixed text.
        msg.value = (e as? ApiException)?.message ?: "Download non riuscito."
    }
}
