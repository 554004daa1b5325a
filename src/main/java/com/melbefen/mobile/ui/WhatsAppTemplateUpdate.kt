/*
 * Saves the WhatsApp message template through the view model and reports success or failure into
 * caller-owned Compose state. The saving flag is cleared in finally either way.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException

/** Salva il messaggio WhatsApp; quello predefinito si salva come testo vuoto. */
internal suspend fun saveWhatsAppTemplate(
    vm: AppViewModel,
    isDefault: Boolean,
    value: MutableState<String>,
    isError: MutableState<Boolean>,
    status: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        // When isDefault is true the edited text is ignored: with value "Ciao" the call still
        // sends an empty string.
        vm.updateWhatsappTemplate(if (isDefault) "" else value.value)
        isError.value = false; status.value = "Messaggio salvato."
    } catch (e: ApiException) {
        // API errors surface their own message, while other exceptions fall through to the generic
        // text below.
        isError.value = true; status.value = e.message
    } catch (e: Exception) { isError.value = true; status.value = "Errore inatteso." }
    finally { saving.value = false }
}
