/*
 * Saves the mandate from the form's state holders by building a JSON payload, sending it through
 * the view model, then passing the resulting id to onSaved or putting a message in error. The
 * saving flag is reset to false on every outcome.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.MandateDto
import java.time.LocalDate
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Salva il mandato; se è nuovo e firmato, invia poi una seconda richiesta con signed=true. */
suspend fun submitMandate(
    existing: MandateDto?,
    load: StopUi, unload: StopUi,
    vm: AppViewModel,
    onSaved: (String) -> Unit,
    vendorId: MutableState<String>,
    clientId: MutableState<String>,
    tripId: MutableState<String>,
    mandateDate: MutableState<LocalDate>,
    price: MutableState<String>,
    priceNote: MutableState<String>,
    generalNotes: MutableState<String>,
    clauses: MutableState<String>,
    saveDefault: MutableState<Boolean>,
    signed: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    // ApiException messages are shown unchanged, while any other Exception gets a generic message.
    try {
        val payload = buildMandatePayload(
            existing, vendorId.value, clientId.value, tripId.value, mandateDate.value,
            load, unload, price.value, priceNote.value, generalNotes.value,
            clauses.value, saveDefault.value, signed.value
        )
        val res = vm.saveMandate(existing?.id, payload)
        // The response id takes precedence, and an edit keeps its own id if the response has none,
        // so newId is null only for a new mandate whose response lacks an id.
        val newId = res.id ?: existing?.id
        // Mandato nuovo + "Firmato": seconda chiamata con signed=true; un suo errore viene ignorato.
        if (existing == null && signed.value && newId != null) {
            runCatching {
                vm.saveMandate(newId, buildJsonObject { put("signed", JsonPrimitive(true)) })
            }
        }
        // Without any id, onSaved is still called, with an empty string.
        onSaved(newId ?: "")
    } catch (e: ApiException) { error.value = e.message }
    catch (e: Exception) { error.value = "Errore inatteso." }
    finally { saving.value = false }
}
