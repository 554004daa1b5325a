/*
 * Builds the create or edit form for a cash movement. It seeds one remembered state per field from
 * the existing movement, or from defaults when creating, and lays the fields out in sections. On
 * save it launches saveCashMovementForm in a coroutine and hands it all those states. Saving and
 * deleting share savingState and errorState, which the scaffold and the delete row read. Save
 * stays disabled until the description is non-blank and the amount parses to a positive number.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.CashMovementDto
import com.melbefen.mobile.itemsOrEmpty
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Creazione (existing null) o modifica di un movimento di cassa; in modifica anche l'eliminazione. */
@Composable
fun CashMovementSheet(vm: AppViewModel, existing: CashMovementDto?, onDismiss: () -> Unit, onSaved: (String) -> Unit, onDeleted: () -> Unit) {
    // Coroutines launched here for save and delete are cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val clients by vm.clients.collectAsState()
    val vehicles by vm.vehicles.collectAsState()
    val clientOptions = clients.itemsOrEmpty().map { it.id to it.name }
    // A vehicle with no plate is listed under its id instead.
    val vehicleOptions = vehicles.itemsOrEmpty().map { it.id to (it.plate ?: it.id) }
    // remember has no keys, so these states read existing only on first composition; passing a
    // different movement later does not reseed them.
    val typeState = remember { mutableStateOf(existing?.type ?: "expense") }
    // The amount is edited as text: for example, 12.5 starts as "12.5", and a null amount starts
    // blank.
    val amountState = remember { mutableStateOf(existing?.amount?.toString() ?: "") }
    val descriptionState = remember { mutableStateOf(existing?.description ?: "") }
    val referenceNumberState = remember { mutableStateOf(existing?.referenceNumber ?: "") }
    // A missing or unparsable movementDate starts the field at today.
    val movementDateState = remember { mutableStateOf(parseDate(existing?.movementDate) ?: LocalDate.now()) }
    val counterpartyTypeState = remember { mutableStateOf(existing?.counterpartyType ?: "other") }
    val counterpartyIdState = remember { mutableStateOf(existing?.counterpartyId ?: "") }
    val counterpartyNameState = remember { mutableStateOf(existing?.counterpartyName ?: "") }
    val relatedClientIdState = remember { mutableStateOf(existing?.relatedClientId ?: "") }
    val relatedVehicleIdState = remember { mutableStateOf(existing?.relatedVehicleId ?: "") }
    val vehicleExpenseKindState = remember { mutableStateOf(existing?.vehicleExpenseKind ?: "") }
    val notesState = remember { mutableStateOf(existing?.notes ?: "") }
    // Scheduling always starts off, even when editing, because these two states are not seeded
    // from existing.
    val scheduledState = remember { mutableStateOf(false) }
    val dueDateState = remember { mutableStateOf(LocalDate.now()) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val savingState = remember { mutableStateOf(false) }
    // Comma decimals are accepted: "12,50" becomes "12.50", which parses to 12.5. But "1.234,50"
    // becomes "1.234.50", fails to parse and gives null, which disables save.
    val amountValue = amountState.value.replace(",", ".").toDoubleOrNull()
    // canSave also rejects zero: "0" parses to 0.0 and keeps save disabled.
    CreateScaffold(
        title = if (existing == null) "Nuovo movimento" else "Modifica movimento",
        saving = savingState.value,
        canSave = descriptionState.value.isNotBlank() && amountValue != null && amountValue > 0,
        error = errorState.value,
        onDismiss = onDismiss,
        onSave = {
            savingState.value = true; errorState.value = null
            scope.launch {
                // Receives the amount as parsed at tap time, existing == null as the create flag,
                // and the same state holders the fields edit.
                saveCashMovementForm(vm, existing, onSaved, onDismiss, amountValue, existing == null, typeState, movementDateState,
                    descriptionState, referenceNumberState, counterpartyTypeState, counterpartyIdState, clientOptions, counterpartyNameState,
                    relatedClientIdState, relatedVehicleIdState, vehicleExpenseKindState, notesState, scheduledState, dueDateState, errorState, savingState)
            }
        },
        saveLabel = if (existing == null) "Crea movimento" else "Salva modifiche",
        deleteContent = if (existing != null && vm.can("payments:write")) {
            // The delete row exists only when editing and vm.can("payments:write") holds. It
            // shares savingState with save, so it reflects the same busy flag.
            @Composable { DeleteEntityRow("Elimina movimento", savingState) { scope.launch { deleteCashDetail(vm, existing, onDeleted, errorState, savingState) } } }
        } else null,
    ) {
        // Each section gets the same state holders that the save call reads, so what is edited
        // here is exactly what gets saved.
        FormSection("Movimento") { CashMovementMainFields(typeState, amountState, descriptionState, referenceNumberState, movementDateState) }
        FormSection("Controparte") { CashMovementCounterpartyFields(counterpartyTypeState, clientOptions, counterpartyIdState, counterpartyNameState) }
        FormSection("Collegamenti") { CashMovementLinkFields(clientOptions, relatedClientIdState, vehicleOptions, relatedVehicleIdState, vehicleExpenseKindState) }
        // Only a new expense can be scheduled: saveCashMovementForm sends the due date on create only.
        if (existing == null && typeState.value == "expense") FormSection("Pagamento") { CashMovementPaymentFields(scheduledState, dueDateState) }
        FormSection("Note") { CashMovementNotesField(notesState) }
    }
}

/**
 * Each field writes its edits straight back into its state. The amount stays raw text with a
 * comma-decimal hint.
 */
@Composable
private fun CashMovementMainFields(
    typeState: MutableState<String>,
    amountState: MutableState<String>,
    descriptionState: MutableState<String>,
    referenceNumberState: MutableState<String>,
    movementDateState: MutableState<LocalDate>
) {
    // Changing the type recomposes the sheet, so moving away from "expense" also hides the
    // Pagamento section.
    CashFormTypeSegmented(
        typeState.value,
        { typeState.value = it }
    )
    // The text is not checked here; the sheet only parses it into amountValue when deciding
    // canSave.
    FormTextField(
        "Importo (€) *",
        amountState.value,
        { amountState.value = it },
        "0,00",
        numeric = true
    )
    FormTextField(
        "Descrizione *",
        descriptionState.value,
        { descriptionState.value = it }
    )
    // A cleared date becomes today, so the state never holds null.
    DateField(
        "Data",
        movementDateState.value,
        { movementDateState.value = it ?: LocalDate.now() }
    )
    FormTextField(
        "N. documento",
        referenceNumberState.value,
        { referenceNumberState.value = it },
        "es. fattura/scontrino"
    )
}
