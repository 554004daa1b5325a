/*
 * Builds the create-or-edit form for a vehicle, plus lookups that turn stored vehicle codes into
 * Italian labels and status colours. Each field starts from the passed VehicleDto, or from a
 * default when it is null, and is kept in saveable state while the user edits it through
 * FormTextField, SelectField and DateField. save() checks the plate, turns the text and date state
 * into a VehicleBody, and sends it as a JSON object to vm.saveVehicle together with the existing
 * id. The returned id goes to onSaved, and any failure is shown in an AlertDialog. The busy flag
 * disables both buttons from the moment save() starts until the call returns.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Pairs of stored code and display label. The same list feeds the "Tipo mezzo" SelectField and
 * vehicleTypeLabel, so a code added here becomes both selectable and labelled.
 */
internal val VEH_TYPES = listOf(
    "motrice" to "Motrice", "trattore_stradale" to "Trattore stradale",
    "rimorchio" to "Rimorchio", "semirimorchio" to "Semirimorchio",
    "furgone" to "Furgone", "centinato" to "Centinato", "frigo" to "Frigo",
    "cisterna" to "Cisterna", "ribaltabile" to "Ribaltabile",
    "betoniera" to "Betoniera", "bisarca" to "Bisarca",
    "scarrabile" to "Scarrabile", "isotermico" to "Isotermico",
)

// Reads the date part of an ISO date/timestamp; null when missing or invalid.
private fun parseIsoDate(raw: String?): LocalDate? = raw?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
/**
 * Formats a date as yyyy-MM-dd, for example 2025-03-07. A null date stays null, so a DateField the
 * user left empty is sent as null.
 */
internal fun isoDate(d: LocalDate?): String? = d?.format(DateTimeFormatter.ISO_LOCAL_DATE)
/**
 * The JvmName is needed because this extension and the top-level isoDate above would both compile
 * to a static isoDate(LocalDate) in the same file class, and those two signatures would clash.
 */
@JvmName("isoDateOf") internal fun LocalDate?.isoDate(): String? = isoDate(this)

/**
 * mapOf keeps insertion order, so the "Stato" dropdown lists the statuses in this order.
 */
val VEHICLE_STATUS_LABEL = mapOf("active" to "Attivo", "maintenance" to "In officina", "sold" to "Venduto", "inactive" to "Inattivo")
private val VEHICLE_OWNERSHIP_LABEL = mapOf("own" to "Di proprietà", "leasing" to "Leasing", "rental" to "Noleggio", "subcontractor" to "Sub-vettore")
private val VEHICLE_FUEL_LABEL = mapOf(
    "diesel" to "Diesel", "petrol" to "Benzina", "lpg" to "GPL",
    "cng" to "Metano", "electric" to "Elettrico", "hybrid" to "Ibrido",
)

/**
 * Rebuilds the map on every call. An unknown code is returned as it is ("xyz" gives "xyz"), and
 * only null falls through to "—".
 */
fun vehicleTypeLabel(type: String?): String = VEH_TYPES.toMap()[type] ?: type ?: "—"
/**
 * Unlike vehicleTypeLabel, this returns null for null input, and an unknown code such as "pool"
 * comes back unchanged.
 */
fun vehicleOwnershipLabel(o: String?): String? = VEHICLE_OWNERSHIP_LABEL[o] ?: o
fun vehicleFuelLabel(f: String?): String? = VEHICLE_FUEL_LABEL[f] ?: f
/**
 * Any status not listed, including null and "active", is shown green.
 */
fun vehicleStatusColor(status: String?): Color = when (status) {
    "maintenance" -> Brand.amber
    "sold", "inactive" -> Brand.subtle
    else -> Brand.green
}

@Composable
fun VehicleFormScreen(existing: VehicleDto?, vm: AppViewModel, onSaved: (String) -> Unit, onCancel: () -> Unit) {
    // This scope is tied to the composition, so leaving the screen cancels a save that is still
    // running.
    val scope = rememberCoroutineScope()

    // rememberSaveable reads existing only the first time, and the values survive configuration
    // changes. If a different existing is passed later, the fields keep what was entered and do
    // not reload.
    var plate by rememberSaveable { mutableStateOf(existing?.plate ?: "") }
    var vehicleType by rememberSaveable { mutableStateOf(existing?.vehicleType ?: "motrice") }
    var vin by rememberSaveable { mutableStateOf(existing?.vin ?: "") }
    var brand by rememberSaveable { mutableStateOf(existing?.brand ?: "") }
    var model by rememberSaveable { mutableStateOf(existing?.model ?: "") }
    // Numeric fields are held as text so that partial input can be edited. They are parsed only
    // inside save().
    var year by rememberSaveable { mutableStateOf(existing?.year?.toString() ?: "") }
    var status by rememberSaveable { mutableStateOf(existing?.status ?: "active") }
    var ownership by rememberSaveable { mutableStateOf(existing?.ownership ?: "own") }
    var fuelType by rememberSaveable { mutableStateOf(existing?.fuelType ?: "") }

    var capacityKg by rememberSaveable { mutableStateOf(existing?.capacityKg?.toString() ?: "") }
    var grossWeightKg by rememberSaveable { mutableStateOf(existing?.grossWeightKg?.toString() ?: "") }
    var axles by rememberSaveable { mutableStateOf(existing?.axles?.toString() ?: "") }
    var euroClass by rememberSaveable { mutableStateOf(existing?.euroClass ?: "") }
    var tireBrand by rememberSaveable { mutableStateOf(existing?.tireBrand ?: "") }
    var atpCertified by rememberSaveable { mutableStateOf(existing?.atpCertified ?: false) }
    var adrAuthorized by rememberSaveable { mutableStateOf(existing?.adrAuthorized ?: false) }

    var currentKm by rememberSaveable { mutableStateOf(existing?.currentKm?.toString() ?: "") }
    // Dates are parsed once into LocalDate. A malformed value from the server starts the field as
    // empty.
    var revisionExpiresAt by rememberSaveable { mutableStateOf(parseIsoDate(existing?.revisionExpiresAt)) }
    var tachographCheckExpiresAt by rememberSaveable { mutableStateOf(parseIsoDate(existing?.tachographCheckExpiresAt)) }
    var atpExpiresAt by rememberSaveable { mutableStateOf(parseIsoDate(existing?.atpExpiresAt)) }
    var adrCertificateExpiresAt by rememberSaveable { mutableStateOf(parseIsoDate(existing?.adrCertificateExpiresAt)) }
    var extinguisherExpiresAt by rememberSaveable { mutableStateOf(parseIsoDate(existing?.extinguisherExpiresAt)) }

    var bolloPaidUntil by rememberSaveable { mutableStateOf(parseIsoDate(existing?.bolloPaidUntil)) }

    var fuelConsumption by rememberSaveable { mutableStateOf(existing?.fuelConsumptionL100km?.toString() ?: "") }
    var costPerKm by rememberSaveable { mutableStateOf(existing?.costPerKm?.toString() ?: "") }
    var ownerName by rememberSaveable { mutableStateOf(existing?.ownerName ?: "") }
    var notes by rememberSaveable { mutableStateOf(existing?.notes ?: "") }

    // Unlike the fields, busy and error use plain remember, so they reset when the activity is
    // recreated.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Only the plate is required, and it is checked after trimming. Setting busy before launching
    // disables the button at once, so a second tap cannot start a second save.
    fun save() {
        if (plate.isBlank()) { error = "Compila Targa"; return }
        busy = true; error = null
        scope.launch {
            // Blank text becomes null. Digit-only fields use toIntOrNull, so a value too big for
            // Int, such as currentKm "3000000000", is sent as null with no error shown.
            val body = VehicleBody(
                plate = plate.trim(),
                vehicleType = vehicleType,
                vin = vin.ifBlank { null },
                brand = brand.ifBlank { null },
                model = model.ifBlank { null },
                year = year.toIntOrNull(),
                status = status,
                ownership = ownership,
                fuelType = fuelType.ifBlank { null },
                capacityKg = capacityKg.toDoubleOrNull(),
                grossWeightKg = grossWeightKg.toDoubleOrNull(),
                axles = axles.toIntOrNull(),
                euroClass = euroClass.ifBlank { null },
                tireBrand = tireBrand.ifBlank { null },
                atpCertified = atpCertified,
                adrAuthorized = adrAuthorized,
                currentKm = currentKm.toIntOrNull(),
                revisionExpiresAt = isoDate(revisionExpiresAt),
                tachographCheckExpiresAt = isoDate(tachographCheckExpiresAt),
                atpExpiresAt = isoDate(atpExpiresAt),
                adrCertificateExpiresAt = isoDate(adrCertificateExpiresAt),
                extinguisherExpiresAt = isoDate(extinguisherExpiresAt),
                bolloPaidUntil = isoDate(bolloPaidUntil),
                fuelConsumptionL100km = numOrNull(fuelConsumption),
                costPerKm = numOrNull(costPerKm),
                ownerName = ownerName.ifBlank { null },
                notes = notes.ifBlank { null },
            )
            // A null id for a new vehicle leads vm.saveVehicle to create one. checkNotNull turns a
            // missing returned id into an exception whose message runCatching captures, together
            // with anything saveVehicle throws.
            val res = runCatching { checkNotNull(vm.saveVehicle(existing?.id, Json.encodeToJsonElement(body).jsonObject)) { "Salvataggio riuscito ma id mancante." } }
            // busy is cleared before the result is handled, so after a failure the form can be
            // edited and saved again.
            busy = false
            // On success the new or updated id goes to onSaved. On failure the message, or a
            // fallback text, opens the dialog, and the entered values stay in place.
            res.fold({ onSaved(it) }, { error = it.message ?: "Errore durante il salvataggio" })
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FormSection("Identità del mezzo") {
            FormTextField("Targa *", plate, { plate = it })
            SelectField("Tipo mezzo", VEH_TYPES, vehicleType) { vehicleType = it }
            FormTextField("Telaio (VIN)", vin, { vin = it })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { FormTextField("Marca", brand, { brand = it }) }
                Column(Modifier.weight(1f)) { FormTextField("Modello", model, { model = it }) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { FormTextField("Anno", year, { year = it.filter { c -> c.isDigit() } }, numeric = true) }
                Column(Modifier.weight(1f)) {
                    // The status is chosen from a list, so it always holds one of the four known
                    // codes or the value loaded from existing.
                    SelectField("Stato", VEHICLE_STATUS_LABEL.toList(), status) { status = it }
                }
            }
            SelectField("Proprietà", VEHICLE_OWNERSHIP_LABEL.toList(), ownership) { ownership = it }
            // The owner name field is hidden when the ownership is "own", but its state is kept.
            // save() sends ownerName whatever the ownership is.
            if (ownership != "own") {
                FormTextField("Nome proprietario", ownerName, { ownerName = it })
            }
        }

        FormSection("Tipologia e portata") {
            // The leading empty option lets the fuel type be cleared. save() turns that "" into
            // null.
            SelectField("Alimentazione", listOf("" to "—") + VEHICLE_FUEL_LABEL.toList(), fuelType) { fuelType = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { FormTextField("Portata (kg)", capacityKg, { capacityKg = it.filter { c -> c.isDigit() } }, numeric = true) }
                Column(Modifier.weight(1f)) { FormTextField("Peso lordo (kg)", grossWeightKg, { grossWeightKg = it.filter { c -> c.isDigit() } }, numeric = true) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { FormTextField("Assi", axles, { axles = it.filter { c -> c.isDigit() } }, numeric = true) }
                Column(Modifier.weight(1f)) { FormTextField("Classe Euro", euroClass, { euroClass = it }, placeholder = "es. Euro 6") }
            }
            FormTextField("Marca gomme", tireBrand, { tireBrand = it })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = atpCertified, onCheckedChange = { atpCertified = it })
                Text("Certificato ATP", fontSize = 14.sp, color = Brand.ink)
                Spacer(Modifier.width(12.dp))
                Checkbox(checked = adrAuthorized, onCheckedChange = { adrAuthorized = it })
                Text("Abilitato ADR", fontSize = 14.sp, color = Brand.ink)
            }
        }

        FormSection("Certificazioni e revisione") {
            // Kilometres are filtered to digits here and parsed as Int in save(), which sets the
            // overflow limit noted there.
            FormTextField("Km attuali", currentKm, { currentKm = it.filter { c -> c.isDigit() } }, numeric = true)
            DateField("Scadenza revisione", revisionExpiresAt) { revisionExpiresAt = it }
            DateField("Scadenza controllo tachigrafo", tachographCheckExpiresAt) { tachographCheckExpiresAt = it }
            DateField("Scadenza ATP", atpExpiresAt) { atpExpiresAt = it }
            DateField("Scadenza ADR", adrCertificateExpiresAt) { adrCertificateExpiresAt = it }
            DateField("Scadenza estintori", extinguisherExpiresAt) { extinguisherExpiresAt = it }
        }

        FormSection("Bollo") {
            DateField("Bollo pagato fino al", bolloPaidUntil) { bolloPaidUntil = it }
        }

        FormSection("Costi operativi") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // numeric only sets the keyboard, and these two fields are not filtered. A decimal
                // comma reads as a point; other unparsable input is sent as null.
                Column(Modifier.weight(1f)) { FormTextField("Consumo L/100km", fuelConsumption, { fuelConsumption = it }, numeric = true) }
                Column(Modifier.weight(1f)) { FormTextField("Costo €/km", costPerKm, { costPerKm = it }, numeric = true) }
            }
            FormTextField("Note", notes, { notes = it }, singleLine = false)
        }

        Spacer(Modifier.height(16.dp))

        // The reference to the local save() captures the current state each time the screen
        // recomposes. The button is disabled while busy.
        Button(
            onClick = ::save,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !busy,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Brand.navy, contentColor = Color.White,
                disabledContainerColor = Brand.navy.copy(alpha = 0.6f), disabledContentColor = Color.White,
            ),
        ) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                Spacer(Modifier.width(8.dp))
            }
            // existing == null chooses the wording for creating rather than editing, both while
            // idle and while saving.
            Text(if (busy) (if (existing == null) "Creazione…" else "Salvataggio…") else (if (existing == null) "Crea mezzo" else "Salva modifiche"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        // Cancel is also disabled while a save runs, so the user cannot leave the screen halfway
        // through a save.
        TextButton(onClick = onCancel, enabled = !busy, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) { Text("Annulla") }
        Spacer(Modifier.height(32.dp))
    }

    // The value is copied into a local val because error is a delegated var, and Kotlin cannot
    // smart-cast that to non-null.
    val err = error
    if (err != null) {
        // Both dismissing the dialog and pressing OK clear error. That closes the dialog without
        // changing anything in the form.
        AlertDialog(onDismissRequest = { error = null }, confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } }, text = { Text(err) })
    }
}
