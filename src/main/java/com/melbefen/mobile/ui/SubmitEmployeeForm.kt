/*
 * Turns the employee form's state holders into one JSON object, sends it through the view model's
 * saveEmployee, and reports the outcome back into the same state holders. The field states are
 * only read; error is written on failure, and saving is always reset at the end. Text fields fall
 * into three groups: trimmed and omitted when blank, always sent trimmed, and sent raw. Tax-code,
 * document and date fields go through cleanField and isoDate and are added only when those return
 * non-null. The function suspends until the save finishes, so it must run inside a coroutine.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.EmployeeDto
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonObject

/**
 * Salvataggio del form dipendente. I campi da autista vengono inclusi solo se
 * isAlsoDriver (vedi cleanField/isoDate).
 */
suspend fun submitEmployeeForm(
    vm: AppViewModel,
    existing: EmployeeDto?,
    onSaved: (String) -> Unit,
    matricola: MutableState<String>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    taxCode: MutableState<String>,
    dateOfBirth: MutableState<LocalDate?>,
    placeOfBirth: MutableState<String>,
    nationality: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    street: MutableState<String>,
    zip: MutableState<String>,
    city: MutableState<String>,
    province: MutableState<String>,
    roleType: MutableState<String>,
    qualification: MutableState<String>,
    branchOffice: MutableState<String>,
    contractType: MutableState<String>,
    hireDate: MutableState<LocalDate?>,
    terminationDate: MutableState<LocalDate?>,
    hourlyCost: MutableState<String>,
    laborCostPeriod: MutableState<String>,
    status: MutableState<String>,
    isAlsoDriver: MutableState<Boolean>,
    notes: MutableState<String>,
    idDocumentType: MutableState<String>,
    idDocumentNumber: MutableState<String>,
    idDocumentExpiresAt: MutableState<LocalDate?>,
    drivingLicenseNumber: MutableState<String>,
    drivingLicenses: MutableState<String>,
    drivingLicenseExpiresAt: MutableState<LocalDate?>,
    cqcNumber: MutableState<String>,
    cqcExpiresAt: MutableState<LocalDate?>,
    adrAuthorizations: MutableState<String>,
    adrExpiresAt: MutableState<LocalDate?>,
    medicalExamExpiresAt: MutableState<LocalDate?>,
    tachoCardNumber: MutableState<String>,
    tachoCardExpiresAt: MutableState<LocalDate?>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // The finally block resets saving on every exit: success, missing id, or any caught exception.
    try {
        // stringa vuota o di soli spazi -> null
        fun st(v: String?) = v?.takeIf { it.isNotBlank() }
        // The whole object is built before any network call. A key whose helper returns null is
        // simply absent from the object, not sent as JSON null.
        val payload = buildJsonObject {
            // Optional text fields are trimmed first, then omitted when the result is empty.
            st(matricola.value.trim())?.let { put("matricola", JsonPrimitive(it)) }
            // firstName, lastName and email are always sent, even as empty strings. Unlike the
            // optional fields, they are never dropped when blank.
            put("firstName", JsonPrimitive(firstName.value.trim()))
            put("lastName", JsonPrimitive(lastName.value.trim()))
            // cleanField receives the raw, untrimmed value, unlike the st(...trim()) fields around
            // it, and the key is added only when cleanField returns non-null.
            cleanField(taxCode.value)?.let { put("taxCode", JsonPrimitive(it)) }
            // Dates are added only when isoDate returns a non-null string. Otherwise the key is
            // left out.
            isoDate(dateOfBirth.value)?.let { put("dateOfBirth", JsonPrimitive(it)) }
            st(placeOfBirth.value.trim())?.let { put("placeOfBirth", JsonPrimitive(it)) }
            // Only the first two characters of the trimmed value are sent. For example, " ITA "
            // becomes "IT".
            st(nationality.value.trim().take(2))?.let { put("nationality", JsonPrimitive(it)) }
            st(phone.value.trim())?.let { put("phone", JsonPrimitive(it)) }
            put("email", JsonPrimitive(email.value.trim()))
            // The address object is always present. It is sent as {} when all four parts are
            // blank.
            putJsonObject("address") {
                // Each address part is trimmed and dropped on its own. " Via Roma ", "", "Milano",
                // "" therefore produce {"street":"Via Roma","city":"Milano"}.
                st(street.value.trim())?.let { put("street", JsonPrimitive(it)) }
                st(zip.value.trim())?.let { put("zip", JsonPrimitive(it)) }
                st(city.value.trim())?.let { put("city", JsonPrimitive(it)) }
                st(province.value.trim())?.let { put("province", JsonPrimitive(it)) }
            }
            // roleType, laborCostPeriod and status go out as-is, without trimming or blank checks.
            put("roleType", JsonPrimitive(roleType.value))
            st(qualification.value.trim())?.let { put("qualification", JsonPrimitive(it)) }
            st(branchOffice.value.trim())?.let { put("branchOffice", JsonPrimitive(it)) }
            st(contractType.value.trim())?.let { put("contractType", JsonPrimitive(it)) }
            isoDate(hireDate.value)?.let { put("hireDate", JsonPrimitive(it)) }
            isoDate(terminationDate.value)?.let { put("terminationDate", JsonPrimitive(it)) }
            // A decimal comma is accepted: "12,50" becomes 12.5. Empty or unparseable text leaves
            // hourlyCost out. "1.234,5" turns into "1.234.5", which does not parse, so that is
            // dropped too.
            hourlyCost.value.replace(",", ".").toDoubleOrNull()?.let { put("hourlyCost", JsonPrimitive(it)) }
            put("laborCostPeriod", JsonPrimitive(laborCostPeriod.value))
            put("status", JsonPrimitive(status.value))
            // isAlsoDriver is always sent as a JSON boolean, so false goes out explicitly when the
            // driver block below is skipped.
            put("isAlsoDriver", JsonPrimitive(isAlsoDriver.value))
            st(notes.value.trim())?.let { put("notes", JsonPrimitive(it)) }
            // The driver-only fields are sent only while isAlsoDriver is true. When it is false
            // they are left out of the payload, even if the form still holds values for them.
            if (isAlsoDriver.value) {
                // The driver fields follow the same rule as the top-level ones. A null from
                // cleanField or isoDate leaves that key out, so a driver with only a licence
                // number filled in sends just that one key.
                cleanField(idDocumentType.value)?.let { put("idDocumentType", JsonPrimitive(it)) }
                cleanField(idDocumentNumber.value)?.let { put("idDocumentNumber", JsonPrimitive(it)) }
                isoDate(idDocumentExpiresAt.value)?.let { put("idDocumentExpiresAt", JsonPrimitive(it)) }
                cleanField(drivingLicenseNumber.value)?.let { put("drivingLicenseNumber", JsonPrimitive(it)) }
                cleanField(drivingLicenses.value)?.let { put("drivingLicenses", JsonPrimitive(it)) }
                isoDate(drivingLicenseExpiresAt.value)?.let { put("drivingLicenseExpiresAt", JsonPrimitive(it)) }
                cleanField(cqcNumber.value)?.let { put("cqcNumber", JsonPrimitive(it)) }
                isoDate(cqcExpiresAt.value)?.let { put("cqcExpiresAt", JsonPrimitive(it)) }
                cleanField(adrAuthorizations.value)?.let { put("adrAuthorizations", JsonPrimitive(it)) }
                isoDate(adrExpiresAt.value)?.let { put("adrExpiresAt", JsonPrimitive(it)) }
                isoDate(medicalExamExpiresAt.value)?.let { put("medicalExamExpiresAt", JsonPrimitive(it)) }
                cleanField(tachoCardNumber.value)?.let { put("tachoCardNumber", JsonPrimitive(it)) }
                isoDate(tachoCardExpiresAt.value)?.let { put("tachoCardExpiresAt", JsonPrimitive(it)) }
            }
        }
        // When existing is null, the id passed is null.
        val id = vm.saveEmployee(existing?.id, payload)
        // A save that returns no id does not call onSaved. It reports an error instead.
        if (id != null) onSaved(id) else error.value = "Salvato ma id mancante."
    } catch (e: ApiException) {
        // The ApiException's own message is shown to the user as it is.
        error.value = e.message
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled coroutine stays
        // cancelled instead of being reported as an unexpected error. The finally block still
        // resets saving.
        throw e
    } catch (e: Exception) {
        // Any other exception gets a fixed message, and the exception itself is not kept.
        error.value = "Errore inatteso."
    } finally {
        // This is the only place saving is written. Setting it to true before the call is up to
        // the caller.
        saving.value = false
    }
}
