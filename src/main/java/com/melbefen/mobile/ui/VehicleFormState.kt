/*
 * Holds the editable state of a vehicle form and a local save that turns that state into a JSON
 * body for vm.saveVehicle. The state is filled from an existing VehicleDto, or left blank for a
 * new vehicle. Numbers are kept as text and expiry dates as LocalDate?, and both are converted
 * only when the body is built. The busy and error states are shared between the checks in save,
 * which run on the calling thread, and the coroutine that sends the request.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.VehicleDto
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The remember blocks have no keys, so the fields are filled from existing only on first
 * composition; a different existing passed later leaves the typed values in place.
 */
@Composable
private fun VehicleFormState(
    existing: VehicleDto?,
    vm: AppViewModel,
    onSaved: (String) -> Unit,
    onBack: () -> Unit,
) {
    // This scope is cancelled when the screen leaves composition, which also stops a save still in
    // progress.
    val scope = rememberCoroutineScope()

    // ---- Identificazione ----
    val plate = remember { mutableStateOf(existing?.plate.orEmpty()) }
    // Null fields become empty strings, so every text state is non-null and a blank value means
    // not set.
    val vehicleType = remember { mutableStateOf(existing?.vehicleType.orEmpty()) }
    val vin = remember { mutableStateOf(existing?.vin.orEmpty()) }
    val brand = remember { mutableStateOf(existing?.brand.orEmpty()) }
    val model = remember { mutableStateOf(existing?.model.orEmpty()) }
    // Kept as text for editing: an existing year of 2019 becomes "2019" and goes back as the
    // number 2019 when saved.
    val year = remember { mutableStateOf(existing?.year?.toString().orEmpty()) }
    val status = remember { mutableStateOf(existing?.status.orEmpty()) }
    val ownership = remember { mutableStateOf(existing?.ownership.orEmpty()) }
    val ownerName = remember { mutableStateOf(existing?.ownerName.orEmpty()) }

    // ---- Caratteristiche tecniche ----
    val fuelType = remember { mutableStateOf(existing?.fuelType.orEmpty()) }
    val capacityKg = remember { mutableStateOf(existing?.capacityKg?.toString().orEmpty()) }
    val grossWeightKg = remember { mutableStateOf(existing?.grossWeightKg?.toString().orEmpty()) }
    val axles = remember { mutableStateOf(existing?.axles?.toString().orEmpty()) }
    val euroClass = remember { mutableStateOf(existing?.euroClass.orEmpty()) }
    val tireBrand = remember { mutableStateOf(existing?.tireBrand.orEmpty()) }
    // A missing flag counts as false.
    val atpCertified = remember { mutableStateOf(existing?.atpCertified == true) }
    val adrAuthorized = remember { mutableStateOf(existing?.adrAuthorized == true) }

    // ---- Manutenzione ----
    val currentKm = remember { mutableStateOf(existing?.currentKm?.toString().orEmpty()) }
    val revisionExpiresAt = remember {
        // take(10) keeps the leading yyyy-MM-dd part, so a value with a time part still parses; an
        // unparsable value leaves the picker empty instead of throwing.
        mutableStateOf(existing?.revisionExpiresAt?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() })
    }
    val tachographCheckExpiresAt = remember {
        mutableStateOf(existing?.tachographCheckExpiresAt?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() })
    }
    val atpExpiresAt = remember {
        mutableStateOf(existing?.atpExpiresAt?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() })
    }
    val adrCertificateExpiresAt = remember {
        mutableStateOf(existing?.adrCertificateExpiresAt?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() })
    }
    val extinguisherExpiresAt = remember {
        mutableStateOf(existing?.extinguisherExpiresAt?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() })
    }
    val bolloPaidUntil = remember {
        mutableStateOf(existing?.bolloPaidUntil?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() })
    }

    // ---- Economici ----
    val fuelConsumption = remember { mutableStateOf(existing?.fuelConsumptionL100km?.toString().orEmpty()) }
    val costPerKm = remember { mutableStateOf(existing?.costPerKm?.toString().orEmpty()) }
    val notes = remember { mutableStateOf(existing?.notes.orEmpty()) }

    // ---- UI state ----
    val busy = remember { mutableStateOf(false) }
    // Null means no message; save clears it before every attempt that passes validation.
    val error = remember { mutableStateOf<String?>(null) }

    // Validates the plate, then sends the form as JSON; blank or unparsable fields become null.
    fun save() {
        // Trimming first means "AB 1" passes with exactly 4 characters, while "  AB " fails.
        if (plate.value.trim().length < 4) {
            error.value = "La targa e` obbligatoria (min 4 caratteri)."
            return
        }
        // Blocks a second request while one is running, for example from a double tap on save.
        if (busy.value) return
        // Set before launching, on the calling thread, so a second call that arrives before the
        // coroutine starts already finds busy true and returns.
        busy.value = true
        error.value = null
        scope.launch {
            try {
                // The keys are the property names of VehicleBody, one entry each, but the object
                // is built by hand, which lets blank or unparsable input become an explicit JSON
                // null.
                val payload = buildJsonObject {
                    // Trimmed the same way as in the length check, so the plate that passed
                    // validation is exactly the plate sent.
                    put("plate", JsonPrimitive(plate.value.trim()))
                    // vehicleType, status and ownership are always sent as strings, even when
                    // empty, and never as null.
                    put("vehicleType", JsonPrimitive(vehicleType.value))
                    // Trimmed first, then blank becomes null: "   " is sent as null and " ABC " as
                    // "ABC".
                    put("vin", vin.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("brand", brand.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("model", model.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                    // Text that is not a whole number or does not fit an Int, such as "20x5", is
                    // sent as null rather than rejected.
                    put("year", year.value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("status", JsonPrimitive(status.value))
                    put("ownership", JsonPrimitive(ownership.value))
                    put("ownerName", ownerName.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                    // Checked for blank but sent without trimming, unlike the text fields around
                    // it.
                    put("fuelType", fuelType.value.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("capacityKg", capacityKg.value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("grossWeightKg", grossWeightKg.value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
                    // "3" is sent as 3, while empty text or "3.5" becomes null.
                    put("axles", axles.value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("euroClass", euroClass.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("tireBrand", tireBrand.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                    // The two flags are always sent as true or false, never as null.
                    put("atpCertified", JsonPrimitive(atpCertified.value))
                    put("adrAuthorized", JsonPrimitive(adrAuthorized.value))
                    // Only digits parse: "120000" is sent as 120000, while "120.000" written with
                    // a thousands separator becomes null.
                    put("currentKm", currentKm.value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
                    // isoDate turns the picked LocalDate back into text; a date that was never
                    // picked is sent as JSON null.
                    put("revisionExpiresAt", isoDate(revisionExpiresAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("tachographCheckExpiresAt", isoDate(tachographCheckExpiresAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("atpExpiresAt", isoDate(atpExpiresAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("adrCertificateExpiresAt", isoDate(adrCertificateExpiresAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("extinguisherExpiresAt", isoDate(extinguisherExpiresAt.value)?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("bolloPaidUntil", isoDate(bolloPaidUntil.value)?.let { JsonPrimitive(it) } ?: JsonNull)
                    // Replacing commas lets Italian decimal input parse: "12,5" becomes "12.5" and
                    // is sent as 12.5, while "1.234,5" becomes "1.234.5", which is not a number
                    // and is sent as null.
                    put(
                        "fuelConsumptionL100km",
                        fuelConsumption.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull,
                    )
                    put(
                        "costPerKm",
                        costPerKm.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull,
                    )
                    put("notes", notes.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                }
                // A null id means the vehicle is created; otherwise the existing one is updated.
                val id = vm.saveVehicle(existing?.id, payload)
                // onSaved is called only when the server returns an id.
                if (id != null) onSaved(id) else error.value = "Salvataggio riuscito ma id mancante."
            } catch (e: ApiException) {
                // The ApiException message is shown as it is; an exception without a message
                // leaves error null.
                error.value = e.message
            } catch (e: Exception) {
                // Any other exception from the save call shows a generic message that asks the
                // user to retry.
                error.value = "Errore inatteso: riprova."
            } finally {
                // This runs on success and on both error paths, so the form never stays locked.
                busy.value = false
            }
        }
    }
}
