/*
 * Flips a mandate's signed flag through the view model and, if saving fails, puts an error message
 * into shared Compose state for the UI.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.MandateDto
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

suspend fun saveMandateSigned(model: AppViewModel, dto: MandateDto, actionError: MutableState<String>) {
    // An ApiException shows its own message; any other failure gets the fixed fallback text.
    runCatching {
        model.saveMandate(
            dto.id,
            buildJsonObject {
                // Sends the negation of the current value (true becomes false), with signed as the
                // only field in the payload.
                put("signed", JsonPrimitive(!dto.signed))
            },
        )
    }.onFailure { e ->
        actionError.value = (e as? ApiException)?.message ?: "Aggiornamento non riuscito."
    }
}
