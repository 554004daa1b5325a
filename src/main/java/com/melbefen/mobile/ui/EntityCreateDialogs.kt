package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.ClientDto
import kotlinx.serialization.json.buildJsonObject

/** Builds the client payload from the form fields, saves it and reports the outcome. */
private suspend fun saveClientForm(
    model: AppViewModel,
    existing: ClientDto?,
    onSaved: (String) -> Unit,
    legalName: MutableState<String>,
    displayName: MutableState<String>,
    vatNumber: MutableState<String>,
    taxCode: MutableState<String>,
    sdiCode: MutableState<String>,
    pec: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    whatsappNumber: MutableState<String>,
    pipelineStage: MutableState<String>,
    paymentRating: MutableState<String>,
    paymentTermsDays: MutableState<String>,
    paymentMethod: MutableState<String>,
    street: MutableState<String>,
    zip: MutableState<String>,
    city: MutableState<String>,
    province: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // ApiException must stay caught before Exception to keep its message. The finally block clears
    // saving on every path.
    try {
        val body = buildJsonObject {
            put("legalName", kotlinx.serialization.json.JsonPrimitive(legalName.value.trim()))
            displayName.value.trim().takeIf { it.isNotBlank() }?.let { put("displayName", kotlinx.serialization.json.JsonPrimitive(it)) }
            put("vatNumber", kotlinx.serialization.json.JsonPrimitive(vatNumber.value.trim()))
            taxCode.value.trim().takeIf { it.isNotBlank() }?.let { put("taxCode", kotlinx.serialization.json.JsonPrimitive(it)) }
            put("sdiCode", kotlinx.serialization.json.JsonPrimitive(sdiCode.value.trim()))
            put("pec", kotlinx.serialization.json.JsonPrimitive(pec.value.trim()))
            put("email", kotlinx.serialization.json.JsonPrimitive(email.value.trim()))
            phone.value.trim().takeIf { it.isNotBlank() }?.let { put("phone", kotlinx.serialization.json.JsonPrimitive(it)) }
            // legalName, vatNumber, sdiCode, pec, email and whatsappNumber are always sent, as ""
            // when blank; the other text fields are omitted when blank.
            put("whatsappNumber", kotlinx.serialization.json.JsonPrimitive(whatsappNumber.value.trim()))
            // Stage and rating go out untrimmed.
            put("pipelineStage", kotlinx.serialization.json.JsonPrimitive(pipelineStage.value))
            put("paymentRating", kotlinx.serialization.json.JsonPrimitive(paymentRating.value))
            // Not trimmed, so "30" sends 30, but "30 ", an empty field or any non-number drops
            // paymentTermsDays entirely.
            paymentTermsDays.value.toIntOrNull()?.let { put("paymentTermsDays", kotlinx.serialization.json.JsonPrimitive(it)) }
            paymentMethod.value.trim().takeIf { it.isNotBlank() }?.let { put("paymentMethod", kotlinx.serialization.json.JsonPrimitive(it)) }
            // billingAddress is always present, and becomes {} when all four parts are blank.
            put("billingAddress", buildJsonObject {
                street.value.trim().takeIf { it.isNotBlank() }?.let { put("street", kotlinx.serialization.json.JsonPrimitive(it)) }
                zip.value.trim().takeIf { it.isNotBlank() }?.let { put("zip", kotlinx.serialization.json.JsonPrimitive(it)) }
                city.value.trim().takeIf { it.isNotBlank() }?.let { put("city", kotlinx.serialization.json.JsonPrimitive(it)) }
                province.value.trim().takeIf { it.isNotBlank() }?.let { put("province", kotlinx.serialization.json.JsonPrimitive(it)) }
            })
            notes.value.trim().takeIf { it.isNotBlank() }?.let { put("notes", kotlinx.serialization.json.JsonPrimitive(it)) }
        }
        // A null existing id means a create; otherwise the client with that id is updated.
        val id = model.saveClient(existing?.id, body)
        // onSaved runs only when an id comes back.
        if (id != null) onSaved(id) else error.value = "Salvato ma id mancante."
    } catch (e: ApiException) { error.value = e.message }
    catch (e: Exception) { error.value = "Errore inatteso." }
    finally { saving.value = false }
}
