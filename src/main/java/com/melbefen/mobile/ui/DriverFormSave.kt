/*
 * Turns the driver form's mutable state into a JSON body and passes it to the view model's
 * saveDriver, with the existing driver's id when editing or null otherwise. Text fields are
 * trimmed and left out when blank, and dates go through isoDate and are left out when it yields
 * null, so missing values are omitted rather than sent empty. The returned id goes to onSaved,
 * while a missing id or a thrown exception becomes a message in error. The function only ever
 * clears saving and never sets it to true.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.DriverDto
import java.time.LocalDate
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Builds the driver payload from the form fields, saves it and reports the new id or an error.
internal suspend fun saveDriverForm(
    vm: AppViewModel,
    existing: DriverDto?,
    onSaved: (String) -> Unit,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    dateOfBirth: MutableState<LocalDate?>,
    placeOfBirth: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    street: MutableState<String>,
    city: MutableState<String>,
    province: MutableState<String>,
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
    contractType: MutableState<String>,
    hireDate: MutableState<LocalDate?>,
    hourlyCost: MutableState<String>,
    tachoCardNumber: MutableState<String>,
    tachoCardExpiresAt: MutableState<LocalDate?>,
    status: MutableState<String>,
    isAlsoEmployee: MutableState<Boolean>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val body = buildJsonObject {
            // firstName and lastName are always sent, even when they are blank after trimming,
            // unlike the optional text fields below that are dropped when blank.
            put("firstName", JsonPrimitive(firstName.value.trim()))
            put("lastName", JsonPrimitive(lastName.value.trim()))

            // Each date field follows this pattern: the LocalDate is turned into a string by
            // isoDate, and the key is added only when that result is not null, for example when no
            // date was picked.
            dateOfBirth.value.isoDate()?.let { put("dateOfBirth", JsonPrimitive(it)) }
            placeOfBirth.value.trim().ifBlank { null }?.let {
                put(
                    "placeOfBirth",
                    JsonPrimitive(it)
                )
            }
            phone.value.trim().ifBlank { null }?.let { put("phone", JsonPrimitive(it)) }
            email.value.trim().ifBlank { null }?.let { put("email", JsonPrimitive(it)) }

            // The address object is always included, and it is an empty object when street, city
            // and province are all blank.
            put("address", buildJsonObject {
                street.value.trim().ifBlank { null }?.let { put("street", JsonPrimitive(it)) }
                city.value.trim().ifBlank { null }?.let { put("city", JsonPrimitive(it)) }
                province.value.trim().ifBlank { null }?.let {
                    put(
                        "province",
                        JsonPrimitive(it)
                    )
                }
            })

            idDocumentType.value.trim().ifBlank { null }?.let {
                put("idDocumentType", JsonPrimitive(it))
            }
            idDocumentNumber.value.trim().ifBlank { null }?.let {
                put(
                    "idDocumentNumber",
                    JsonPrimitive(it)
                )
            }
            idDocumentExpiresAt.value.isoDate()?.let {
                put(
                    "idDocumentExpiresAt",
                    JsonPrimitive(it)
                )
            }

            drivingLicenseNumber.value.trim().ifBlank { null }?.let {
                put(
                    "drivingLicenseNumber",
                    JsonPrimitive(it)
                )
            }
            drivingLicenses.value.trim().ifBlank { null }?.let {
                put(
                    "drivingLicenses",
                    JsonPrimitive(it)
                )
            }
            drivingLicenseExpiresAt.value.isoDate()?.let {
                put(
                    "drivingLicenseExpiresAt",
                    JsonPrimitive(it)
                )
            }

            cqcNumber.value.trim().ifBlank { null }?.let { put("cqcNumber", JsonPrimitive(it)) }
            cqcExpiresAt.value.isoDate()?.let { put("cqcExpiresAt", JsonPrimitive(it)) }

            adrAuthorizations.value.trim().ifBlank { null }?.let {
                put(
                    "adrAuthorizations",
                    JsonPrimitive(it)
                )
            }
            adrExpiresAt.value.isoDate()?.let { put("adrExpiresAt", JsonPrimitive(it)) }

            medicalExamExpiresAt.value.isoDate()?.let {
                put(
                    "medicalExamExpiresAt",
                    JsonPrimitive(it)
                )
            }

            contractType.value.trim().ifBlank { null }?.let {
                put(
                    "contractType",
                    JsonPrimitive(it)
                )
            }
            hireDate.value.isoDate()?.let { put("hireDate", JsonPrimitive(it)) }
            // The comma is replaced by a dot so that a decimal comma such as "12,50" parses as
            // 12.5 and is sent as a number. Input that still does not parse, including an empty
            // string, leaves hourlyCost out.
            hourlyCost.value.replace(",", ".").toDoubleOrNull()?.let {
                put("hourlyCost", JsonPrimitive(it))
            }

            tachoCardNumber.value.trim().ifBlank { null }?.let {
                put(
                    "tachoCardNumber",
                    JsonPrimitive(it)
                )
            }
            tachoCardExpiresAt.value.isoDate()?.let {
                put(
                    "tachoCardExpiresAt",
                    JsonPrimitive(it)
                )
            }

            // status is sent untrimmed and even when blank. isAlsoEmployee is always sent as a
            // JSON boolean.
            put("status", JsonPrimitive(status.value))
            put("isAlsoEmployee", JsonPrimitive(isAlsoEmployee.value))
            notes.value.trim().ifBlank { null }?.let { put("notes", JsonPrimitive(it)) }
        }

        // existing?.id is null when no driver was passed in. A non-null result is the saved
        // driver's id, and a null result skips onSaved and shows the "saved but id missing"
        // message instead.
        val saved = vm.saveDriver(existing?.id, body)
        if (saved != null) {
            onSaved(saved)
        } else {
            error.value = "Salvato ma id mancante."
        }
    } catch (e: ApiException) {
        // ApiException's own message is shown to the user. Any other exception gets the generic
        // "unexpected error" text, so its details are not shown.
        error.value = e.message
    } catch (e: Exception) {
        error.value = "Errore inatteso."
    } finally {
        // Runs after success, a missing id or either caught exception, so the saving flag is reset
        // whatever the outcome. It happens after onSaved has already run.
        saving.value = false
    }
}
