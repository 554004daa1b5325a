/*
 * Fetches one attachment's bytes through the view model and passes them to openBytes as a PDF,
 * reporting any failure through the shared message state.
 */
package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.SignatureRequestDto

internal suspend fun downloadSignatureAttachment(
    context: Context,
    vm: AppViewModel,
    attId: String,
    dto: SignatureRequestDto,
    msg: MutableState<String?>
) {
    try {
        val bytes = vm.downloadAttachment(attId)
        // When the request has no title, the fallback name "documento" is used instead.
        openBytes(context, bytes, dto.title ?: "documento", "application/pdf")
    } catch (e: Throwable) {
        // Every throwable is caught here; an ApiException with a null message also falls back to
        // the fixed text.
        msg.value = (e as? ApiException)?.message ?: "Download non riuscito."
    }
}
