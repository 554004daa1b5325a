/*
 * Builds the vendor's JSON payload from the form states, submits it through the view model and
 * reports the outcome. Optional text fields are trimmed and left out when blank. Name, vendorType,
 * vatNumber, address and both flags are always sent. A non-null id returned by the view model goes
 * to onSaved; otherwise, or on failure, a message is written to error. saving is reset in every
 * case, so the caller is expected to set it to true before calling.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.VendorDto
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * VendorFormSave — costruisce il JSON del fornitore (create/update) e lo invia.
 * I campi opzionali vuoti vengono omessi.
 */
internal suspend fun saveVendorForm(
    vm: AppViewModel,
    existing: VendorDto?,
    onSaved: (String) -> Unit,
    name: MutableState<String>,
    vendorType: MutableState<String>,
    legalName: MutableState<String>,
    vatNumber: MutableState<String>,
    taxCode: MutableState<String>,
    pec: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    street: MutableState<String>,
    zip: MutableState<String>,
    city: MutableState<String>,
    province: MutableState<String>,
    isCarrier: MutableState<Boolean>,
    isPreferred: MutableState<Boolean>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val body = buildJsonObject {
            put("name", JsonPrimitive(name.value.trim()))
            put("vendorType", JsonPrimitive(vendorType.value))
            val ln = legalName.value.trim()
            if (ln.isNotBlank()) put("legalName", JsonPrimitive(ln))
            // Unlike the optional fields, vatNumber is sent even when blank, so "  " is sent as
            // "".
            put("vatNumber", JsonPrimitive(vatNumber.value.trim()))
            val tc = taxCode.value.trim()
            if (tc.isNotBlank()) put("taxCode", JsonPrimitive(tc))
            val pe = pec.value.trim()
            if (pe.isNotBlank()) put("pec", JsonPrimitive(pe))
            val em = email.value.trim()
            if (em.isNotBlank()) put("email", JsonPrimitive(em))
            val ph = phone.value.trim()
            if (ph.isNotBlank()) put("phone", JsonPrimitive(ph))
            // address is always present: with all four parts blank it is sent as an empty object
            // {}.
            put(
                "address",
                buildJsonObject {
                    val st = street.value.trim()
                    if (st.isNotBlank()) put("street", JsonPrimitive(st))
                    val z = zip.value.trim()
                    if (z.isNotBlank()) put("zip", JsonPrimitive(z))
                    val ic = city.value.trim()
                    if (ic.isNotBlank()) put("city", JsonPrimitive(ic))
                    val pr = province.value.trim()
                    if (pr.isNotBlank()) put("province", JsonPrimitive(pr))
                }
            )
            put("isCarrier", JsonPrimitive(isCarrier.value))
            put("isPreferred", JsonPrimitive(isPreferred.value))
            val nt = notes.value.trim()
            if (nt.isNotBlank()) put("notes", JsonPrimitive(nt))
        }
        // Passes null as the id when existing is null, otherwise the id of the vendor being
        // edited.
        val savedId = vm.saveVendor(existing?.id, body)
        if (savedId != null) onSaved(savedId)
        else error.value = "Salvato ma id mancante."
    } catch (e: ApiException) {
        // An ApiException's message is shown as it stands, while any other exception gets the
        // generic message below.
        error.value = e.message
    } catch (e: Exception) {
        error.value = "Errore inatteso."
    } finally {
        // Runs on success and on failure alike, so the form always leaves its saving state.
        saving.value = false
    }
}
