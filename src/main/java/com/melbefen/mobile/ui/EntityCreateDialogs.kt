/*
 * Provides Compose dialogs that create or edit clients, drivers and vendors, plus a short creation
 * form for a vehicle or trailer. Each form keeps one remembered MutableState per field, seeded
 * from the existing DTO when editing. The save button sets saving to true and clears error, then
 * launches a coroutine that passes those states to a save function. For clients and vehicles that
 * function builds a JSON object, calls the AppViewModel and clears saving in finally. A delete row
 * appears only for an existing entity and only when vm.can grants the matching permission, and it
 * asks for confirmation before the delete runs.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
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
    // Any failure is written to error for the scaffold to display. CancellationException is
    // rethrown so a cancelled coroutine ends without showing a message. The finally block clears
    // saving on every path; the caller set it to true before launching.
    try {
        // legalName, vatNumber, sdiCode, pec, email and whatsappNumber are always sent, as an
        // empty string when left blank. The other text fields are sent only when they are
        // non-blank after trimming, and numbers only when they parse, so a field the user cleared
        // has its key left out rather than sent empty.
        val body = buildJsonObject {
            put("legalName", JsonPrimitive(legalName.value.trim()))
            displayName.value.trim().takeIf { it.isNotBlank() }?.let { put("displayName", JsonPrimitive(it)) }
            put("vatNumber", JsonPrimitive(vatNumber.value.trim()))
            taxCode.value.trim().takeIf { it.isNotBlank() }?.let { put("taxCode", JsonPrimitive(it)) }
            put("sdiCode", JsonPrimitive(sdiCode.value.trim()))
            put("pec", JsonPrimitive(pec.value.trim()))
            put("email", JsonPrimitive(email.value.trim()))
            phone.value.trim().takeIf { it.isNotBlank() }?.let { put("phone", JsonPrimitive(it)) }
            put("whatsappNumber", JsonPrimitive(whatsappNumber.value.trim()))
            // pipelineStage and paymentRating are sent exactly as held in state, without trimming.
            put("pipelineStage", JsonPrimitive(pipelineStage.value))
            put("paymentRating", JsonPrimitive(paymentRating.value))
            // The value is parsed without trimming: "30" becomes 30, while "30 " or "abc" give
            // null and the key is dropped.
            paymentTermsDays.value.toIntOrNull()?.let { put("paymentTermsDays", JsonPrimitive(it)) }
            paymentMethod.value.trim().takeIf { it.isNotBlank() }?.let { put("paymentMethod", JsonPrimitive(it)) }
            // billingAddress is always present; when all four parts are blank it is sent as an
            // empty object.
            put("billingAddress", buildJsonObject {
                street.value.trim().takeIf { it.isNotBlank() }?.let { put("street", JsonPrimitive(it)) }
                zip.value.trim().takeIf { it.isNotBlank() }?.let { put("zip", JsonPrimitive(it)) }
                city.value.trim().takeIf { it.isNotBlank() }?.let { put("city", JsonPrimitive(it)) }
                province.value.trim().takeIf { it.isNotBlank() }?.let { put("province", JsonPrimitive(it)) }
            })
            notes.value.trim().takeIf { it.isNotBlank() }?.let { put("notes", JsonPrimitive(it)) }
        }
        // Passes null as the id when creating and the existing id when editing; a returned id is
        // forwarded to onSaved.
        val id = model.saveClient(existing?.id, body)
        // A null id from a call that did not throw is reported as an error, and onSaved is not
        // called.
        if (id != null) onSaved(id) else error.value = "Salvato ma id mancante."
    } catch (e: ApiException) { error.value = e.message }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { error.value = "Errore inatteso." }
    finally { saving.value = false }
}

/**
 * Builds the vehicle creation payload from the form states, calls vm.createVehicle and passes the
 * returned id to onCreated. Optional text keys are left out when blank after trimming, integer
 * keys when toIntOrNull fails, and dates when isoDate returns null. plate, vehicleType, status,
 * ownership and the two boolean flags are always sent. Errors go to error, and saving is reset in
 * finally.
 */
internal suspend fun submitVehicleCreate(
    vm: AppViewModel,
    onCreated: (String) -> Unit,
    plate: MutableState<String>,
    vehicleType: MutableState<String>,
    vin: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    year: MutableState<String>,
    status: MutableState<String>,
    ownership: MutableState<String>,
    fuelType: MutableState<String>,
    capacityKg: MutableState<String>,
    euroClass: MutableState<String>,
    tireBrand: MutableState<String>,
    atpCertified: MutableState<Boolean>,
    adrAuthorized: MutableState<Boolean>,
    currentKm: MutableState<String>,
    revisionExpiresAt: MutableState<LocalDate?>,
    tachographCheckExpiresAt: MutableState<LocalDate?>,
    atpExpiresAt: MutableState<LocalDate?>,
    adrCertificateExpiresAt: MutableState<LocalDate?>,
    extinguisherExpiresAt: MutableState<LocalDate?>,
    bolloPaidUntil: MutableState<LocalDate?>,
    fuelConsumption: MutableState<String>,
    costPerKm: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val payload = buildJsonObject {
            put("plate", JsonPrimitive(plate.value.trim()))
            put("vehicleType", JsonPrimitive(vehicleType.value))
            vin.value.trim().takeIf { it.isNotBlank() }?.let { put("vin", JsonPrimitive(it)) }
            brand.value.trim().takeIf { it.isNotBlank() }?.let { put("brand", JsonPrimitive(it)) }
            model.value.trim().takeIf { it.isNotBlank() }?.let { put("model", JsonPrimitive(it)) }
            // year, capacityKg and currentKm are parsed without trimming: "2019" becomes 2019,
            // while "2019 " is dropped.
            year.value.toIntOrNull()?.let { put("year", JsonPrimitive(it)) }
            put("status", JsonPrimitive(status.value))
            put("ownership", JsonPrimitive(ownership.value))
            // Unlike the neighbouring text fields, fuelType is not trimmed; it is only left out
            // when blank.
            fuelType.value.takeIf { it.isNotBlank() }?.let { put("fuelType", JsonPrimitive(it)) }
            capacityKg.value.toIntOrNull()?.let { put("capacityKg", JsonPrimitive(it)) }
            euroClass.value.trim().takeIf { it.isNotBlank() }?.let { put("euroClass", JsonPrimitive(it)) }
            tireBrand.value.trim().takeIf { it.isNotBlank() }?.let { put("tireBrand", JsonPrimitive(it)) }
            put("atpCertified", JsonPrimitive(atpCertified.value))
            put("adrAuthorized", JsonPrimitive(adrAuthorized.value))
            currentKm.value.toIntOrNull()?.let { put("currentKm", JsonPrimitive(it)) }
            // Each expiry date goes through isoDate and is added only when isoDate returns a
            // value.
            isoDate(revisionExpiresAt.value)?.let { put("revisionExpiresAt", JsonPrimitive(it)) }
            isoDate(tachographCheckExpiresAt.value)?.let {
                put("tachographCheckExpiresAt", JsonPrimitive(it))
            }
            isoDate(atpExpiresAt.value)?.let { put("atpExpiresAt", JsonPrimitive(it)) }
            isoDate(adrCertificateExpiresAt.value)?.let {
                put("adrCertificateExpiresAt", JsonPrimitive(it))
            }
            isoDate(extinguisherExpiresAt.value)?.let {
                put("extinguisherExpiresAt", JsonPrimitive(it))
            }
            isoDate(bolloPaidUntil.value)?.let { put("bolloPaidUntil", JsonPrimitive(it)) }
            // Accept decimal comma as well as decimal point
            fuelConsumption.value.replace(",", ".").toDoubleOrNull()?.let {
                // The state called fuelConsumption is sent under the key fuelConsumptionL100km.
                put("fuelConsumptionL100km", JsonPrimitive(it))
            }
            costPerKm.value.replace(",", ".").toDoubleOrNull()?.let { put("costPerKm", JsonPrimitive(it)) }
            notes.value.trim().takeIf { it.isNotBlank() }?.let { put("notes", JsonPrimitive(it)) }
        }
        // A non-null id goes to onCreated; a null id falls through the elvis to run, which sets
        // the error message instead.
        vm.createVehicle(payload)?.let(onCreated) ?: run { error.value = "Creato ma id mancante." }
    } catch (e: ApiException) {
        error.value = e.message
    } catch (_: Exception) {
        error.value = "Errore inatteso."
    } finally {
        saving.value = false
    }
}

/** Creazione (existing null) o modifica di un cliente; con il permesso "clients:delete" anche l'eliminazione. */
@Composable
fun ClientForm(vm: AppViewModel, existing: ClientDto?, onDismiss: () -> Unit, onSaved: (String) -> Unit, onDeleted: () -> Unit) {
    // The scope is tied to this composable, so save and delete coroutines launched from it are
    // cancelled when the form leaves composition.
    val scope = rememberCoroutineScope()
    // remember seeds each field only once from existing, so a later change to the existing
    // argument does not reset what the user typed.
    val legalName = remember { mutableStateOf(existing?.legalName ?: "") }
    val displayName = remember { mutableStateOf(existing?.displayName ?: "") }
    val vatNumber = remember { mutableStateOf(existing?.vatNumber ?: "") }
    val taxCode = remember { mutableStateOf(existing?.taxCode ?: "") }
    val sdiCode = remember { mutableStateOf(existing?.sdiCode ?: "") }
    val pec = remember { mutableStateOf(existing?.pec ?: "") }
    val email = remember { mutableStateOf(existing?.email ?: "") }
    val phone = remember { mutableStateOf(existing?.phone ?: "") }
    val whatsappNumber = remember { mutableStateOf(existing?.whatsappNumber ?: "") }
    // A new client starts at the "lead" pipeline stage.
    val pipelineStage = remember { mutableStateOf(existing?.pipelineStage ?: "lead") }
    val paymentRating = remember { mutableStateOf(existing?.paymentRating ?: "") }
    // The payment term is held as text for the numeric field, and saveClientForm turns it back
    // into an Int.
    val paymentTermsDays = remember { mutableStateOf(existing?.paymentTermsDays?.toString() ?: "") }
    val paymentMethod = remember { mutableStateOf(existing?.paymentMethod ?: "") }
    val street = remember { mutableStateOf(existing?.billingAddress?.street ?: "") }
    val zip = remember { mutableStateOf(existing?.billingAddress?.zip ?: "") }
    val city = remember { mutableStateOf(existing?.billingAddress?.city ?: "") }
    val province = remember { mutableStateOf(existing?.billingAddress?.province ?: "") }
    val notes = remember { mutableStateOf(existing?.notes ?: "") }
    val error = remember { mutableStateOf<String?>(null) }
    // saving is shared by the save button, the delete row and whichever coroutine is running; that
    // coroutine is the one that resets it.
    val saving = remember { mutableStateOf(false) }
    CreateScaffold(
        title = if (existing == null) "Nuovo cliente" else "Modifica cliente",
        saving = saving.value,
        canSave = legalName.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch {
                // saving and error were changed before the launch, so the scaffold shows progress
                // at once. saveClientForm reads each state's current value when it builds the
                // body.
                saveClientForm(vm, existing, onSaved, legalName, displayName, vatNumber, taxCode, sdiCode, pec, email, phone,
                    whatsappNumber, pipelineStage, paymentRating, paymentTermsDays, paymentMethod, street, zip, city, province, notes, error, saving)
            }
        },
        saveLabel = if (existing == null) "Crea cliente" else "Salva modifiche",
        deleteContent = if (existing != null && vm.can("clients:delete")) {
            // This lambda exists only for an existing client when the user has clients:delete;
            // otherwise deleteContent is null and no delete row is shown.
            @Composable {
                // DeleteEntityRow sets saving to true before running this block, and the finally
                // below sets it back to false.
                DeleteEntityRow("Elimina cliente", saving) {
                    scope.launch {
                        // existing is smart-cast to non-null here because the enclosing condition
                        // checked it. onDeleted runs only if deleteClient returns without
                        // throwing.
                        try { vm.deleteClient(existing.id); onDeleted() }
                        catch (e: ApiException) { error.value = e.message }
                        catch (e: Exception) { error.value = "Operazione non riuscita." }
                        finally { saving.value = false }
                    }
                }
            }
        } else null,
    ) {
        FormSection("Dati fiscali") { ClientFormLegalFields(legalName, displayName, vatNumber, taxCode, sdiCode, pec) }
        FormSection("Contatti") { ClientFormContactFields(email, phone, whatsappNumber) }
        FormSection("Sede di fatturazione") { ClientFormAddressRow(street, zip, city, province).Indirizzo() }
        FormSection("Commerciale") {
            // Each CLIENT_PIPELINE_STAGES entry is mapped to a pair of its first and second
            // components for SelectField.
            SelectField("Fase", CLIENT_PIPELINE_STAGES.map { it.first to it.second }, pipelineStage.value) { pipelineStage.value = it }
            FormTextField("Termini di pagamento (gg)", paymentTermsDays.value, { paymentTermsDays.value = it }, numeric = true)
            FormTextField("Metodo di pagamento", paymentMethod.value, { paymentMethod.value = it })
            FormTextField("Note", notes.value, { notes.value = it }, singleLine = false)
        }
    }
}

/** Creazione (existing null) o modifica di un autista; con il permesso "drivers:delete" anche l'eliminazione. */
@Composable
fun DriverForm(vm: AppViewModel, existing: DriverDto?, onDismiss: () -> Unit, onSaved: (String) -> Unit, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val firstName = remember { mutableStateOf(existing?.firstName ?: "") }
    val lastName = remember { mutableStateOf(existing?.lastName ?: "") }
    // Stored date values are turned into LocalDate? states with parseDate.
    val dateOfBirth = remember { mutableStateOf(parseDate(existing?.dateOfBirth)) }
    val placeOfBirth = remember { mutableStateOf(existing?.placeOfBirth ?: "") }
    val phone = remember { mutableStateOf(existing?.phone ?: "") }
    val email = remember { mutableStateOf(existing?.email ?: "") }
    val street = remember { mutableStateOf(existing?.address?.street ?: "") }
    val city = remember { mutableStateOf(existing?.address?.city ?: "") }
    val province = remember { mutableStateOf(existing?.address?.province ?: "") }
    val idDocumentType = remember { mutableStateOf(existing?.idDocumentType ?: "") }
    val idDocumentNumber = remember { mutableStateOf(existing?.idDocumentNumber ?: "") }
    val idDocumentExpiresAt = remember { mutableStateOf(parseDate(existing?.idDocumentExpiresAt)) }
    val drivingLicenseNumber = remember { mutableStateOf(existing?.drivingLicenseNumber ?: "") }
    val drivingLicenses = remember { mutableStateOf("") }
    val drivingLicenseExpiresAt = remember { mutableStateOf(parseDate(existing?.drivingLicenseExpiresAt)) }
    val cqcNumber = remember { mutableStateOf(existing?.cqcNumber ?: "") }
    val cqcExpiresAt = remember { mutableStateOf(parseDate(existing?.cqcExpiresAt)) }
    val adrAuthorizations = remember { mutableStateOf("") }
    val adrExpiresAt = remember { mutableStateOf(parseDate(existing?.adrExpiresAt)) }
    val medicalExamExpiresAt = remember { mutableStateOf(parseDate(existing?.medicalExamExpiresAt)) }
    val contractType = remember { mutableStateOf(existing?.contractType ?: "") }
    val hireDate = remember { mutableStateOf(parseDate(existing?.hireDate)) }
    val hourlyCost = remember { mutableStateOf(existing?.hourlyCost?.toString() ?: "") }
    val tachoCardNumber = remember { mutableStateOf(existing?.tachoCardNumber ?: "") }
    val tachoCardExpiresAt = remember { mutableStateOf(parseDate(existing?.tachoCardExpiresAt)) }
    val status = remember { mutableStateOf(existing?.status ?: "active") }
    // isAlsoEmployee starts true only when the DTO holds true; null counts as false.
    val isAlsoEmployee = remember { mutableStateOf(existing?.isAlsoEmployee == true) }
    val notes = remember { mutableStateOf(existing?.notes ?: "") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    CreateScaffold(
        title = if (existing == null) "Nuovo autista" else "Modifica autista",
        saving = saving.value,
        canSave = firstName.value.isNotBlank() && lastName.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch {
                // The states are matched to saveDriverForm by position. Most of them are
                // MutableState<String>, so swapping two of them would still compile.
                saveDriverForm(vm, existing, onSaved, firstName, lastName, dateOfBirth, placeOfBirth, phone, email, street, city, province,
                    idDocumentType, idDocumentNumber, idDocumentExpiresAt, drivingLicenseNumber, drivingLicenses, drivingLicenseExpiresAt,
                    cqcNumber, cqcExpiresAt, adrAuthorizations, adrExpiresAt, medicalExamExpiresAt, contractType, hireDate, hourlyCost,
                    tachoCardNumber, tachoCardExpiresAt, status, isAlsoEmployee, notes, error, saving)
            }
        },
        saveLabel = if (existing == null) "Crea autista" else "Salva modifiche",
        deleteContent = if (existing != null && vm.can("drivers:delete")) {
            // Deletion requires drivers:delete. driverFormDeleteAction receives error and saving,
            // so it can report failures and reset the flag.
            @Composable { DeleteEntityRow("Elimina autista", saving) { scope.launch { driverFormDeleteAction(vm, existing, onDeleted, error, saving) } } }
        } else null,
    ) {
        FormSection("Anagrafica") { DriverFormPersonalFields(firstName, lastName, dateOfBirth, placeOfBirth) }
        FormSection("Contatti") { DriverFormContactFields(phone, email, street, city, province) }
        FormSection("Documento") { DriverFormIdDocumentFields(idDocumentType, idDocumentNumber, idDocumentExpiresAt) }
        // The trailing () invokes whatever the section builder call returns, inside this
        // FormSection.
        FormSection("Patente") { DriverFormDrivingLicenseFields(drivingLicenseNumber, drivingLicenses, drivingLicenseExpiresAt)() }
        FormSection("CQC e ADR") { DriverFormCqcAndAdrFields(cqcNumber, adrAuthorizations, cqcExpiresAt, adrExpiresAt)() }
        FormSection("Visita medica e tachigrafo") { DriverFormTachoFields(tachoCardNumber, medicalExamExpiresAt, tachoCardExpiresAt)() }
        FormSection("Rapporto di lavoro") { DriverFormEmploymentFields(contractType, hourlyCost, status, isAlsoEmployee, notes, hireDate)() }
    }
}

/** Creazione (existing null) o modifica di un fornitore; con il permesso "vendors:delete" anche l'eliminazione. */
@Composable
fun VendorForm(vm: AppViewModel, existing: VendorDto?, onDismiss: () -> Unit, onSaved: (String) -> Unit, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(existing?.name ?: "") }
    // A new vendor starts with vendorType "altro".
    val vendorType = remember { mutableStateOf(existing?.vendorType ?: "altro") }
    val legalName = remember { mutableStateOf(existing?.legalName ?: "") }
    val vatNumber = remember { mutableStateOf(existing?.vatNumber ?: "") }
    val taxCode = remember { mutableStateOf(existing?.taxCode ?: "") }
    val pec = remember { mutableStateOf(existing?.pec ?: "") }
    val email = remember { mutableStateOf(existing?.email ?: "") }
    val phone = remember { mutableStateOf(existing?.phone ?: "") }
    val street = remember { mutableStateOf(existing?.address?.street ?: "") }
    val zip = remember { mutableStateOf(existing?.address?.zip ?: "") }
    val city = remember { mutableStateOf(existing?.address?.city ?: "") }
    val province = remember { mutableStateOf(existing?.address?.province ?: "") }
    // isCarrier and isPreferred start true only when the DTO holds true; null counts as false.
    val isCarrier = remember { mutableStateOf(existing?.isCarrier == true) }
    val isPreferred = remember { mutableStateOf(existing?.isPreferred == true) }
    val notes = remember { mutableStateOf(existing?.notes ?: "") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    CreateScaffold(
        title = if (existing == null) "Nuovo fornitore" else "Modifica fornitore",
        saving = saving.value,
        canSave = name.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch {
                // As with drivers, the states are matched to saveVendorForm by position, and
                // swapping two same-typed states would still compile.
                saveVendorForm(vm, existing, onSaved, name, vendorType, legalName, vatNumber, taxCode, pec, email, phone,
                    street, zip, city, province, isCarrier, isPreferred, notes, error, saving)
            }
        },
        saveLabel = if (existing == null) "Crea fornitore" else "Salva modifiche",
        deleteContent = if (existing != null && vm.can("vendors:delete")) {
            // A new VendorDeleteAction is built for each confirmation, and its delete() runs
            // inside the launched coroutine.
            @Composable { DeleteEntityRow("Elimina fornitore", saving) { scope.launch { VendorDeleteAction(vm, existing, onDeleted, error, saving).delete() } } }
        } else null,
    ) {
        FormSection("Anagrafica") { VendorFormFields(name, vendorType, legalName, vatNumber, taxCode) }
        FormSection("Contatti e sede") { VendorContactFields(pec, email, phone, street, zip, city, province) }
        FormSection("Altro") { VendorOtherFields(isCarrier, isPreferred, notes)() }
    }
}

/** Creazione al volo dal modulo viaggio: lo stesso modulo dell'anagrafica, il mezzo in forma breve. */
@Composable
fun CreateEntityDialog(kind: CreateKind, vm: AppViewModel, onDismiss: () -> Unit, onCreated: (String) -> Unit) {
    // onDismiss is also passed as onDeleted. With existing null the forms build no delete row, so
    // it is never called for a deletion here.
    when (kind) {
        CreateKind.CLIENT -> ClientForm(vm, null, onDismiss, onCreated, onDismiss)
        CreateKind.DRIVER -> DriverForm(vm, null, onDismiss, onCreated, onDismiss)
        CreateKind.VENDOR -> VendorForm(vm, null, onDismiss, onCreated, onDismiss)
        // Vehicles and trailers share one short form; kind only changes the title and the default
        // type.
        CreateKind.VEHICLE, CreateKind.TRAILER -> VehicleCreateForm(vm, kind, onDismiss, onCreated)
    }
}

/**
 * Short vehicle form with inputs only for plate, type, brand, model and notes. Every other
 * parameter of submitVehicleCreate gets a shared blank, null-date or false state. Blank strings
 * fail the non-blank and number checks, so those keys are left out, while atpCertified and
 * adrAuthorized are sent as false.
 */
@Composable
private fun VehicleCreateForm(vm: AppViewModel, kind: CreateKind, onDismiss: () -> Unit, onCreated: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val plate = remember { mutableStateOf("") }
    // A trailer defaults to "semirimorchio" and any other kind to "motrice".
    val vehicleType = remember { mutableStateOf(if (kind == CreateKind.TRAILER) "semirimorchio" else "motrice") }
    val brand = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    // blank, noDate and no are never bound to an input, so they keep their initial values and one
    // instance can be passed for several parameters.
    val blank = remember { mutableStateOf("") }
    val noDate = remember { mutableStateOf<LocalDate?>(null) }
    val no = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    CreateScaffold(
        title = if (kind == CreateKind.TRAILER) "Nuovo rimorchio" else "Nuovo mezzo",
        saving = saving.value,
        canSave = plate.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch {
                // status and ownership are fixed at "active" and "own" through fresh states
                // created here, which are read only once when the payload is built.
                submitVehicleCreate(vm, onCreated, plate, vehicleType, blank, brand, model, blank, mutableStateOf("active"), mutableStateOf("own"),
                    blank, blank, blank, blank, no, no, blank, noDate, noDate, noDate, noDate, noDate, noDate, blank, blank, notes, error, saving)
            }
        },
        saveLabel = "Crea mezzo",
    ) {
        FormSection("Mezzo") {
            FormTextField("Targa *", plate.value, { plate.value = it })
            // The type options come from VEH_TYPES, and picking one writes its value into
            // vehicleType.
            SelectField("Tipo mezzo", VEH_TYPES, vehicleType.value) { vehicleType.value = it }
            FormTextField("Marca", brand.value, { brand.value = it })
            FormTextField("Modello", model.value, { model.value = it })
            FormTextField("Note", notes.value, { notes.value = it }, singleLine = false)
        }
    }
}

/** Riga rossa "Elimina …" con conferma; alla conferma segna il salvataggio in corso e chiama [onConfirm]. */
@Composable
internal fun DeleteEntityRow(label: String, saving: MutableState<Boolean>, onConfirm: () -> Unit) {
    // confirm belongs to this row alone and controls the confirmation dialog; either button or a
    // dismiss request sets it back to false.
    var confirm by remember { mutableStateOf(false) }
    Spacer(Modifier.height(10.dp))
    // clickableText receives !saving.value, so the row's click depends on whether a save or delete
    // is running; a click only opens the dialog.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brand.red.copy(alpha = 0.08f))
        .clickableText(!saving.value) { confirm = true }
        .padding(vertical = 13.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Delete, null, Modifier.size(16.dp), tint = Brand.red)
        Spacer(Modifier.width(8.dp))
        Text(label, color = Brand.red, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
    if (confirm) {
        // Confirming closes the dialog, sets saving to true and then calls onConfirm, so the
        // caller's coroutine must reset saving when it finishes.
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = { confirm = false; saving.value = true; onConfirm() }) { Text("Elimina", color = Brand.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Annulla", color = Brand.subtle) } },
            title = { Text("$label?") },
            text = { Text("L'operazione non è reversibile.") },
        )
    }
}
