/*
 * Builds the create-or-edit screen for an employee record and sends it through the view model.
 * Each input lives in its own remembered state, seeded from the existing record and its
 * driverData, or from defaults when creating. On save, that state is normalized into an
 * EmployeeReq using cleanField, trimming and isoDate. The request is encoded with employeeJson so
 * null fields are dropped, and passed to vm.saveEmployee together with the existing id. Deletion
 * goes through a confirmation dialog to vm.deleteEmployee, and both paths share the saving and
 * error states that CreateScaffold displays.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.AddressLite
import com.melbefen.mobile.data.EmployeeDriverData
import com.melbefen.mobile.data.EmployeeDto
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Each pair holds a stored role code and its visible label, and each pair becomes one chip. The
 * code of the chosen chip is what goes into roleType, and the form's default "office" is the first
 * entry.
 */
internal val EMPLOYEE_ROLE_OPTIONS = listOf(
    "office" to "Ufficio", "admin" to "Amministrazione", "manager" to "Responsabile",
    "warehouse" to "Magazzino", "driver" to "Autista", "mechanic" to "Officina", "other" to "Altro",
)
/**
 * Status codes with labels for the Stato dropdown. "active" is the default both for a new employee
 * and when the dropdown reports null.
 */
internal val EMPLOYEE_STATUS_OPTIONS = listOf(
    "active" to "Attivo", "sick_leave" to "Malattia", "vacation" to "Ferie",
    "terminated" to "Cessato", "inactive" to "Inattivo",
)
/**
 * The first pair has an empty code, which matches the empty qualification state of a new employee;
 * cleanField turns that empty code into null on save. The form uses this list only after
 * withLegacyOption has extended it.
 */
internal val EMPLOYEE_QUALIFICATION_OPTIONS = listOf(
    "" to "— Non specificata —", "1" to "1 — Operaio", "2" to "2 — Impiegato",
    "3" to "3 — Operaio specializzato", "4" to "4 — Impiegato direttivo",
    "O" to "O — Quadro", "D" to "D — Dirigente", "A" to "A — Apprendista",
)
/**
 * Identity document types. Like the qualification list, it opens with an empty code that is saved
 * as null, and withLegacyOption extends it with the existing record's type.
 */
internal val EMPLOYEE_DOC_TYPE_OPTIONS = listOf(
    "" to "—", "carta_identita" to "Carta d'identità", "passaporto" to "Passaporto",
    "patente" to "Patente", "altro" to "Altro",
)
/**
 * The period the labor cost refers to, shown as chips. "hourly" is the default when the record has
 * none.
 */
internal val LABOR_PERIOD_OPTIONS = listOf(
    "hourly" to "all'ora", "daily" to "al giorno", "weekly" to "a settimana", "monthly" to "al mese",
)

/** Corpo del salvataggio dipendente; i campi null non vengono inviati. */
@Serializable
data class EmployeeReq(
    val matricola: String?, val firstName: String, val lastName: String, val taxCode: String?, val address: AddressLite,
    val phone: String?, val email: String?, val roleType: String, val qualification: String?, val branchOffice: String?,
    val contractType: String?, val dateOfBirth: String?, val placeOfBirth: String?, val nationality: String,
    val hireDate: String?, val terminationDate: String?, val hourlyCost: Double?, val laborCostPeriod: String,
    val status: String, val notes: String?, val isAlsoDriver: Boolean, val driverData: EmployeeDriverData,
)

/**
 * With explicitNulls off, kotlinx.serialization omits properties whose value is null. So every
 * nullable EmployeeReq or nested field left null is absent from the JSON object sent to
 * saveEmployee, rather than being sent as null.
 */
private val employeeJson = Json { explicitNulls = false }

/**
 * Normalizza codici e numeri di documento: trim, "" → null, e null anche se il testo contiene "•".
 * I campi a testo libero (indirizzo, luogo di nascita, note) sono solo trimmati.
 */
internal fun cleanField(v: String): String? =
    v.trim().takeIf { it.isNotBlank() && '•' !in it }

/**
 * Conserva nei dropdown il valore attuale non previsto dalla lista, aggiungendolo come opzione,
 * così la modifica non lo perde in silenzio.
 */
private fun withLegacyOption(options: List<Pair<String, String>>, current: String?): List<Pair<String, String>> {
    // Null or blank current values need no extra option, so the list comes back unchanged, e.g.
    // for a new employee whose qualification is null.
    if (current.isNullOrBlank()) return options
    // Matching is on the code only. Example: with the qualification list and current "B", no code
    // equals "B", so ("B" to "B") is appended and shown with its raw code as label; with current
    // "2" the code already exists and the list is returned as is.
    return if (options.any { it.first == current }) options else options + (current to current)
}

/**
 * Creazione (existing null) o modifica (existing presente) di un dipendente. Con [onDeleted] e il
 * permesso "employees:delete" compare il comando "Elimina dipendente", con conferma prima di eliminare.
 */
@Composable
fun EmployeeForm(
    vm: AppViewModel,
    existing: EmployeeDto? = null,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
    onDeleted: (() -> Unit)? = null,
) {
    // The save and delete coroutines run in this scope, which is tied to this composition, so they
    // are cancelled if the form leaves the composition.
    val scope = rememberCoroutineScope()
    // Driver-related subrecord of the existing employee, or null when creating or when the record
    // has none. In that case every driver field below falls back to an empty string or a null
    // date.
    val dd = existing?.driverData

    // Anagrafica & contatti
    var matricola by rememberSaveable { mutableStateOf(existing?.matricola ?: "") }
    var firstName by rememberSaveable { mutableStateOf(existing?.firstName ?: "") }
    var lastName by rememberSaveable { mutableStateOf(existing?.lastName ?: "") }
    // Il codice fiscale parte sempre vuoto.
    var taxCode by rememberSaveable { mutableStateOf("") }
    // Date fields hold whatever parseDate returns and use plain remember, while the text fields
    // use rememberSaveable. After activity recreation, dates are therefore taken again from
    // existing while typed text is restored.
    var dateOfBirth by remember { mutableStateOf(parseDate(existing?.dateOfBirth)) }
    var placeOfBirth by rememberSaveable { mutableStateOf(existing?.placeOfBirth ?: "") }
    // A new employee starts with "IT", and on save a blank value is also turned back into "IT".
    var nationality by rememberSaveable { mutableStateOf(existing?.nationality ?: "IT") }
    var phone by rememberSaveable { mutableStateOf(existing?.phone ?: "") }
    var email by rememberSaveable { mutableStateOf(existing?.email ?: "") }

    // Indirizzo
    var street by rememberSaveable { mutableStateOf(existing?.address?.street ?: "") }
    var zip by rememberSaveable { mutableStateOf(existing?.address?.zip ?: "") }
    var city by rememberSaveable { mutableStateOf(existing?.address?.city ?: "") }
    var province by rememberSaveable { mutableStateOf(existing?.address?.province ?: "") }

    // Rapporto di lavoro
    var roleType by rememberSaveable { mutableStateOf(existing?.roleType ?: "office") }
    var qualification by rememberSaveable { mutableStateOf(existing?.qualification ?: "") }
    var branchOffice by rememberSaveable { mutableStateOf(existing?.branchOffice ?: "") }
    var contractType by rememberSaveable { mutableStateOf(existing?.contractType ?: "") }
    var hireDate by remember { mutableStateOf(parseDate(existing?.hireDate)) }
    var terminationDate by remember { mutableStateOf(parseDate(existing?.terminationDate)) }
    // Held as text and converted only on save, so an existing 12.5 starts as "12.5". Text that
    // does not parse as a Double becomes null there and is omitted from the request.
    var hourlyCost by rememberSaveable {
        mutableStateOf(existing?.hourlyCost?.toString() ?: "")
    }
    var laborCostPeriod by rememberSaveable { mutableStateOf(existing?.laborCostPeriod ?: "hourly") }
    var status by rememberSaveable { mutableStateOf(existing?.status ?: "active") }
    var isAlsoDriver by rememberSaveable { mutableStateOf(existing?.isAlsoDriver ?: false) }
    var notes by rememberSaveable { mutableStateOf(existing?.notes ?: "") }

    // Documento di identità (driverData)
    var idDocumentType by rememberSaveable { mutableStateOf(dd?.idDocumentType ?: "") }
    var idDocumentNumber by rememberSaveable { mutableStateOf(dd?.idDocumentNumber ?: "") }
    var idDocumentExpiresAt by remember { mutableStateOf(parseDate(dd?.idDocumentExpiresAt)) }

    // Patente di guida (driverData)
    var drivingLicenseNumber by rememberSaveable { mutableStateOf(dd?.drivingLicenseNumber ?: "") }
    // Lists are edited as one comma-separated string, so ["C","CE"] becomes "C,CE". onSave splits
    // it back: "C, CE," gives ["C","CE"] because cleanField trims each piece and drops the empty
    // one.
    var drivingLicenses by rememberSaveable {
        mutableStateOf(dd?.drivingLicenses?.joinToString(",") ?: "")
    }
    var drivingLicenseExpiresAt by remember { mutableStateOf(parseDate(dd?.drivingLicenseExpiresAt)) }

    // CQC & ADR e visite/tacho (driverData)
    var cqcNumber by rememberSaveable { mutableStateOf(dd?.cqcNumber ?: "") }
    var cqcExpiresAt by remember { mutableStateOf(parseDate(dd?.cqcExpiresAt)) }
    var adrAuthorizations by rememberSaveable {
        mutableStateOf(dd?.adrAuthorizations?.joinToString(",") ?: "")
    }
    var adrExpiresAt by remember { mutableStateOf(parseDate(dd?.adrExpiresAt)) }
    var medicalExamExpiresAt by remember { mutableStateOf(parseDate(dd?.medicalExamExpiresAt)) }
    var tachoCardNumber by rememberSaveable { mutableStateOf(dd?.tachoCardNumber ?: "") }
    var tachoCardExpiresAt by remember { mutableStateOf(parseDate(dd?.tachoCardExpiresAt)) }

    // True while a save or delete coroutine is running. It is passed to CreateScaffold and also
    // gates the delete row's click.
    var saving by remember { mutableStateOf(false) }
    // Message from the last failed save or delete, cleared whenever a new attempt starts.
    var error by remember { mutableStateOf<String?>(null) }
    // Set by the delete row, and shows the confirmation dialog at the end of the function.
    var confirmDelete by remember { mutableStateOf(false) }

    // Both saving and error are set before launching, so the scaffold reflects them before the
    // save call starts. The request itself is built inside the coroutine from the state values
    // read at that moment.
    val onSave: () -> Unit = {
        saving = true; error = null
        scope.launch {
            // Normalization differs per field. Codes and numbers go through cleanField; free text
            // (address parts, place of birth, notes) is only trimmed, with blank becoming null;
            // names are trimmed but always sent; dates go through isoDate. The driverData block is
            // built from state whether or not isAlsoDriver is on, so hiding the driver sections
            // does not clear those values.
            val req = EmployeeReq(
                matricola = cleanField(matricola),
                firstName = firstName.trim(),
                lastName = lastName.trim(),
                taxCode = cleanField(taxCode),
                address = AddressLite(
                    street = street.trim().ifBlank { null },
                    city = city.trim().ifBlank { null },
                    zip = zip.trim().ifBlank { null },
                    province = province.trim().ifBlank { null }?.uppercase(),
                ),
                phone = cleanField(phone),
                email = cleanField(email),
                roleType = roleType,
                qualification = cleanField(qualification),
                branchOffice = cleanField(branchOffice),
                contractType = cleanField(contractType),
                dateOfBirth = isoDate(dateOfBirth),
                placeOfBirth = placeOfBirth.trim().ifBlank { null },
                nationality = cleanField(nationality) ?: "IT",
                hireDate = isoDate(hireDate),
                terminationDate = isoDate(terminationDate),
                hourlyCost = hourlyCost.trim().toDoubleOrNull(),
                laborCostPeriod = laborCostPeriod,
                status = status,
                notes = notes.trim().ifBlank { null },
                isAlsoDriver = isAlsoDriver,
                driverData = EmployeeDriverData(
                    idDocumentNumber = cleanField(idDocumentNumber),
                    idDocumentType = cleanField(idDocumentType),
                    idDocumentExpiresAt = isoDate(idDocumentExpiresAt),
                    drivingLicenseNumber = cleanField(drivingLicenseNumber),
                    drivingLicenses = drivingLicenses.split(",").mapNotNull { cleanField(it) },
                    drivingLicenseExpiresAt = isoDate(drivingLicenseExpiresAt),
                    cqcNumber = cleanField(cqcNumber),
                    cqcExpiresAt = isoDate(cqcExpiresAt),
                    adrAuthorizations = adrAuthorizations.split(",").mapNotNull { cleanField(it) },
                    adrExpiresAt = isoDate(adrExpiresAt),
                    medicalExamExpiresAt = isoDate(medicalExamExpiresAt),
                    tachoCardNumber = cleanField(tachoCardNumber),
                    tachoCardExpiresAt = isoDate(tachoCardExpiresAt),
                ),
            )
            // runCatching turns any exception from saveEmployee into a failed Result instead of
            // letting it escape the coroutine. The request is encoded to a JsonElement and taken
            // as its JsonObject. existing?.id is null for a new employee, and orEmpty maps a null
            // return to an empty string.
            val r = runCatching { vm.saveEmployee(existing?.id, employeeJson.encodeToJsonElement(req).jsonObject).orEmpty() }
            // Reset before branching, so the form becomes usable again after both success and
            // failure.
            saving = false
            // On success, onSaved receives the value returned by saveEmployee, which is the empty
            // string when that call returned null. On failure, the exception message (or a fixed
            // Italian text when it has none) becomes error and is shown by CreateScaffold.
            if (r.isSuccess) onSaved(r.getOrElse { existing?.id ?: "" })
            else error = r.exceptionOrNull()?.message ?: "Errore durante il salvataggio"
        }
    }

    // All three conditions are required: an existing record, a delete callback, and the
    // "employees:delete" permission as reported by vm.can. When any is missing, deleteContent is
    // null.
    val canDelete = existing != null && onDeleted != null && vm.can("employees:delete")
    // remember has no key, so the option list is built once from the qualification the record had
    // when the form opened. Selections made later in the form do not extend it.
    val qualificationOptions = remember { withLegacyOption(EMPLOYEE_QUALIFICATION_OPTIONS, existing?.qualification) }
    // Built once, like qualificationOptions, from the document type stored in the existing
    // driverData.
    val docTypeOptions = remember { withLegacyOption(EMPLOYEE_DOC_TYPE_OPTIONS, dd?.idDocumentType) }

    // canSave requires first and last name to be non-blank after trimming; every other field may
    // be left empty.
    CreateScaffold(
        title = if (existing == null) "Nuovo dipendente" else "Modifica dipendente",
        saving = saving,
        canSave = firstName.trim().isNotBlank() && lastName.trim().isNotBlank(),
        error = error,
        onDismiss = onDismiss,
        onSave = onSave,
        saveLabel = if (existing == null) "Crea dipendente" else "Salva modifiche",
        deleteContent = if (canDelete) {
            @Composable {
                Spacer(Modifier.height(10.dp))
                // The whole row acts as the delete command, but its click only opens the
                // confirmation. clickableText receives false while saving is true.
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brand.red.copy(alpha = 0.08f))
                    .clickableText(!saving) { confirmDelete = true }
                    .padding(vertical = 13.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Delete, null, Modifier.size(16.dp), tint = Brand.red)
                    Spacer(Modifier.width(8.dp))
                    Text("Elimina dipendente", color = Brand.red, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else null,
    ) {
        FormSection("Anagrafica e contatti") {
            DropdownTextField("Matricola interna", matricola, "Es. DIP-014") { matricola = it }
            // A null selection is stored as the empty code, which cleanField then saves as null.
            DropdownMenu("Qualifica contrattuale", qualification, "", options = qualificationOptions) {
                qualification = it ?: ""
            }
            // Branches are tried in order. Once any tax code text is typed, the first placeholder
            // applies; otherwise edit mode and create mode get different hints.
            val cfPlaceholder = when {
                taxCode.isNotBlank() -> "••••••••••••••••"
                existing != null -> "Non indicato — digitalo qui se lo aggiungi"
                else -> "Da anagrafica interna"
            }
            // Input is uppercased on every change, so the stored taxCode text is uppercase.
            DropdownTextField("Codice fiscale", taxCode, cfPlaceholder) { taxCode = it.uppercase() }
            DropdownTextField("Telefono", phone, "") { phone = it }
            DropdownTextField("Email", email, "") { email = it }
            // Toggles isAlsoDriver, which decides whether the four driver sections further down
            // are composed.
            ControlChip(if (isAlsoDriver) "Anche autista" else "Solo collaboratore", isAlsoDriver) {
                isAlsoDriver = !isAlsoDriver
            }
            Row(Modifier.padding(top = 12.dp)) {
                // Equal weights split the row evenly between first and last name.
                Box(Modifier.weight(1f)) { DropdownTextField("Nome", firstName, "") { firstName = it } }
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(1f)) { DropdownTextField("Cognome", lastName, "") { lastName = it } }
            }
            DropdownDateField("Data di nascita", dateOfBirth) { dateOfBirth = it }
            DropdownTextField("Luogo di nascita", placeOfBirth, "") { placeOfBirth = it }
            DropdownTextField("Nazionalità", nationality, "") { nationality = it }
        }
        FormSection("Indirizzo") {
            DropdownTextField("Indirizzo", street, "") { street = it }
            Row(Modifier.padding(top = 12.dp)) {
                Box(Modifier.weight(1f)) { DropdownTextField("CAP", zip, "") { zip = it } }
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(2f)) { DropdownTextField("Città", city, "") { city = it } }
                Spacer(Modifier.width(10.dp))
                // Province is uppercased while typing and again on save after trimming. For
                // example, " mi" is stored as " MI" and sent as "MI".
                Box(Modifier.weight(1f)) { DropdownTextField("Prov.", province, "") { province = it.uppercase() } }
            }
        }
        FormSection("Rapporto di lavoro") {
            Text("Ruolo", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Brand.subtle,
                modifier = Modifier.padding(bottom = 8.dp))
            CreateChipRow {
                // One chip per role. A chip is selected when its code equals roleType, and
                // clicking it stores that code.
                EMPLOYEE_ROLE_OPTIONS.forEach { (v, l) -> ControlChip(l, roleType == v, { roleType = v }) }
            }
            Spacer(Modifier.height(14.dp))
            DropdownTextField("Sede / filiale", branchOffice, "") { branchOffice = it }
            DropdownTextField("Tipo contratto", contractType, "Es. indeterminato, a tempo determinato…") { contractType = it }
            // A null selection falls back to "active".
            DropdownMenu("Stato", status, "", options = EMPLOYEE_STATUS_OPTIONS) { status = it ?: "active" }
            DropdownDateField("Data assunzione", hireDate) { hireDate = it }
            DropdownDateField("Data cessazione", terminationDate) { terminationDate = it }
            // Writes raw text into hourlyCost; conversion to a number happens only in onSave.
            DropdownMoneyField("Costo lavoro", hourlyCost) { hourlyCost = it }
            Text("Periodo costo lavoro", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Brand.subtle,
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp))
            CreateChipRow {
                // Same pattern as the role chips, storing the chosen period code in
                // laborCostPeriod.
                LABOR_PERIOD_OPTIONS.forEach { (v, l) -> ControlChip(l, laborCostPeriod == v, { laborCostPeriod = v }) }
            }
        }
        // The driver sections are composed only while isAlsoDriver is true. Their state variables
        // keep their values while hidden and are still sent on save.
        if (isAlsoDriver) {
            Text(
                "I dati patente/CQC/ADR/tachigrafo qui sotto vengono sincronizzati con la scheda autista collegata (sync bidirezionale).",
                color = Brand.subtle, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp),
            )
            FormSection("Documento di identità") {
                // The options include any legacy type added by withLegacyOption, and a null
                // selection stores an empty code.
                DropdownMenu("Tipo documento", idDocumentType, "", options = docTypeOptions) {
                    idDocumentType = it ?: ""
                }
                DropdownTextField("Numero documento", idDocumentNumber, "") { idDocumentNumber = it }
                DropdownDateField("Scadenza documento", idDocumentExpiresAt) { idDocumentExpiresAt = it }
            }
            FormSection("Patente di guida") {
                DropdownTextField("Numero patente", drivingLicenseNumber, "") { drivingLicenseNumber = it }
                // Categories are typed as one comma-separated string and uppercased on input, so
                // "c,ce" becomes "C,CE".
                DropdownTextField("Categorie patente", drivingLicenses, "Es. C, CE…") { drivingLicenses = it.uppercase() }
                DropdownDateField("Scadenza patente", drivingLicenseExpiresAt) { drivingLicenseExpiresAt = it }
            }
            FormSection("CQC e abilitazione ADR") {
                DropdownTextField("Numero CQC", cqcNumber, "") { cqcNumber = it }
                // ADR classes use the same comma-separated format as the license categories and
                // are split the same way on save.
                DropdownTextField("Autorizzazioni ADR", adrAuthorizations, "Classi ADR, es. 3,6.1") { adrAuthorizations = it.uppercase() }
                DropdownDateField("Scadenza CQC", cqcExpiresAt) { cqcExpiresAt = it }
                DropdownDateField("Scadenza ADR", adrExpiresAt) { adrExpiresAt = it }
            }
            FormSection("Visita medica e tachigrafo") {
                DropdownDateField("Scadenza visita medica", medicalExamExpiresAt) { medicalExamExpiresAt = it }
                DropdownTextField("Numero tessera tachigrafo", tachoCardNumber, "") { tachoCardNumber = it.uppercase() }
                DropdownDateField("Scadenza tessera tachigrafo", tachoCardExpiresAt) { tachoCardExpiresAt = it }
            }
        }
        FormSection("Note interne") {
            DropdownTextField("Note", notes, "Annotazioni interne") { notes = it }
        }
    }

    // Checking existing again lets the compiler smart-cast it, so existing.id can be used in the
    // launched block without a null check.
    if (confirmDelete && existing != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false; saving = true; error = null
                    scope.launch {
                        // Failures are captured in the Result as in onSave. By this point the
                        // dialog has already been closed through confirmDelete.
                        val r = runCatching { vm.deleteEmployee(existing.id) }
                        saving = false
                        // onDeleted is called only on success. On failure, the error state is set
                        // and shown by CreateScaffold.
                        if (r.isSuccess) onDeleted?.invoke()
                        else error = r.exceptionOrNull()?.message ?: "Errore durante l'eliminazione"
                    }
                }) { Text("Elimina", color = Brand.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annulla", color = Brand.subtle) } },
            title = { Text("Eliminare questo dipendente?") },
            text = { Text("Sarà rimosso dall'anagrafica. L'operazione non è reversibile.") },
        )
    }
}
