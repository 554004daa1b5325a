/*
 * Builds the create and edit form for a cash movement. Field values live in local states, most of
 * them saveable, and the parsed amount and canSave are recomputed from them on every
 * recomposition. On save, a CashMovementDto is built from the trimmed fields plus the untouched
 * system fields of existing, then encoded to a JsonObject for the view model. A returned id calls
 * onSaved and then onDismiss, while a null id shows an error. Only a new expense offers the paid
 * or to-pay switch that sets status and due date.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.data.CashMovementDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

// ── Form movimento di cassa ──────────────────────────────────────────────────
// Creazione e modifica. Niente wizard: i campi obbligatori (tipo, importo,
// descrizione) sono sempre visibili.

internal val COUNTERPARTY_TYPE_OPTIONS: List<Pair<String, String>> = listOf(
    "client" to "Cliente",
    "vendor" to "Fornitore",
    "other" to "Altro",
)

// Valore persistito -> etichetta.
internal val VEHICLE_EXPENSE_KIND_OPTIONS: List<Pair<String, String>> = listOf(
    "" to "—",
    "carburante" to "Carburante",
    "bollo" to "Bollo",
    "tagliando" to "Tagliando",
    "gomme" to "Gomme",
    "manutenzione" to "Manutenzione",
    "assicurazione" to "Assicurazione",
    "altro" to "Altro",
)

/**
 * Maps a stored kind to its label, so "gomme" gives "Gomme".
 */
fun vehicleExpenseKindLabel(k: String?): String? {
    if (k.isNullOrBlank()) return null
    // Blank input yields null, so the "" entry never matches here. A kind missing from the table
    // is shown as its raw stored value.
    return VEHICLE_EXPENSE_KIND_OPTIONS.firstOrNull { it.first == k }?.second ?: k
}

/**
 * A null existing means create mode. It decides the title, the save label, the auto banner and
 * whether the payment switch appears.
 */
@Composable
fun CashMovementForm(
    vm: AppViewModel,
    existing: CashMovementDto? = null,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
) {
    // The scope follows this composable, so a save still running is cancelled if the form leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Clienti e veicoli come opzioni di selezione per controparte e collegamenti.
    val clients by vm.clients.collectAsState()
    val vehicles by vm.vehicles.collectAsState()
    // Options are rebuilt from the current client list on every recomposition, so they follow
    // updates of vm.clients.
    val clientOptions: List<Pair<String, String>> =
        clients.itemsOrEmpty().map { it.id to it.name }
    // A vehicle with plate P1, brand B and model M is listed as "P1 · B M". With no brand or model
    // the label is just the plate, and with no plate it is "B M".
    val vehicleOptions: List<Pair<String, String>> =
        vehicles.itemsOrEmpty().map { v ->
            val label = listOfNotNull(
                v.plate,
                listOfNotNull(v.brand, v.model).joinToString(" ").ifBlank { null },
            ).joinToString(" · ")
            // A blank label falls back to the plate and then to the id, so an option never has an
            // empty label.
            v.id to label.ifBlank { v.plate ?: v.id }
        }

    // New movements default to an expense.
    var type by rememberSaveable { mutableStateOf(existing?.type ?: "expense") }
    // This uses plain remember, unlike the text fields. The date survives recomposition but resets
    // to its initial value when the state is recreated. The same applies to paymentDue, saving and
    // errorText.
    var movementDate by remember {
        // When parseDate gives null for the existing date, or there is no existing movement, today
        // is used.
        mutableStateOf(parseDate(existing?.movementDate) ?: LocalDate.now())
    }
    // An existing amount is shown through toString, so 12.5 appears as "12.5" and parses back to
    // the same value.
    var amountText by rememberSaveable { mutableStateOf(existing?.amount?.toString() ?: "") }
    // Description and the other text fields keep the user's spacing while editing. Trimming
    // happens only in canSave and in the DTO.
    var description by rememberSaveable { mutableStateOf(existing?.description ?: "") }
    var referenceNumber by rememberSaveable { mutableStateOf(existing?.referenceNumber ?: "") }
    var counterpartyType by rememberSaveable {
        mutableStateOf(existing?.counterpartyType ?: "other")
    }
    // Only an existing movement brings a counterpartyId, so a new one starts with no client
    // selected.
    var counterpartyId by rememberSaveable { mutableStateOf(existing?.counterpartyId ?: "") }
    var counterpartyName by rememberSaveable { mutableStateOf(existing?.counterpartyName ?: "") }
    // An empty string means no selection in all the id states, and it becomes null in the DTO.
    var relatedClientId by rememberSaveable { mutableStateOf(existing?.relatedClientId ?: "") }
    var relatedVehicleId by rememberSaveable { mutableStateOf(existing?.relatedVehicleId ?: "") }
    var vehicleExpenseKind by rememberSaveable {
        mutableStateOf(existing?.vehicleExpenseKind ?: "")
    }
    var notes by rememberSaveable { mutableStateOf(existing?.notes ?: "") }
    // Solo alla creazione di un'uscita: "da pagare" (con scadenza) oppure gia' pagata.
    var toPay by rememberSaveable { mutableStateOf(false) } // true = A pagare
    // Defaults to today. It only matters for a new expense marked as to pay.
    var paymentDue by remember { mutableStateOf(LocalDate.now()) }

    // saving covers one save from launch to result. errorText holds the message of the last failed
    // save.
    var saving by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }

    // A comma is read as the decimal point, so "12,50" becomes 12.5. Input with more than one
    // separator, such as "1.234,5", fails to parse and keeps canSave false.
    val amount = amountText.replace(",", ".").toDoubleOrNull()
    // The description must be non-blank after trimming, the same trimmed value that is saved.
    val canSave = description.trim().isNotBlank() && amount != null && amount > 0

    // amount!! relies on onSave being called only while canSave is true. For an edit, status and
    // dueDate keep the existing values. For a new movement, only type "expense" with toPay set
    // gives "pending" and a due date. An income saved after toPay was set during an expense choice
    // is still "completed" with no due date.
    val onSave: () -> Unit = {
        saving = true
        errorText = null
        scope.launch {
            // Per le controparti cliente il nome viene preso dall'anagrafica selezionata.
            val resolvedName = if (counterpartyType == "client") {
                // For a client counterparty, the stored name comes from the selected client. If
                // that id is not in the loaded list, it falls back to the typed name.
                clientOptions.firstOrNull { it.first == counterpartyId }?.second ?: counterpartyName.trim()
            } else {
                // Vendor and other counterparties save the typed name trimmed. An empty name
                // becomes null through the ifBlank below.
                counterpartyName.trim()
            }
            // An edit reuses the existing id and organization. Only a new movement gets a fresh id
            // and the current organization.
            val dto = CashMovementDto(
                id = existing?.id ?: newId(),
                organizationId = existing?.organizationId ?: currentOrgId(),
                type = type,
                movementDate = isoDate(movementDate),
                amount = amount!!,
                description = description.trim(),
                referenceNumber = referenceNumber.trim().ifBlank { null },
                counterpartyType = counterpartyType,
                counterpartyId = counterpartyId.trim().ifBlank { null },
                counterpartyName = resolvedName.ifBlank { null },
                relatedClientId = relatedClientId.trim().ifBlank { null },
                relatedVehicleId = relatedVehicleId.trim().ifBlank { null },
                vehicleExpenseKind = vehicleExpenseKind.trim().ifBlank { null },
                notes = notes.trim().ifBlank { null },
                dailySheetId = existing?.dailySheetId,
                invoiceId = existing?.invoiceId,
                sourceType = existing?.sourceType,
                sourceId = existing?.sourceId,
                status = existing?.status ?: if (type == "expense" && toPay) "pending" else "completed",
                dueDate = existing?.dueDate
                    ?: isoDate(paymentDue).takeIf { type == "expense" && toPay },
                paidAt = existing?.paidAt,
                isTransfer = existing?.isTransfer,
                updatedAt = existing?.updatedAt,
            )
            // A null id means the save failed. saving is cleared before branching, so the form is
            // usable again in both cases.
            val savedId = vm.saveCashMovement(existing?.id, Json.encodeToJsonElement(dto).jsonObject)
            saving = false
            if (savedId != null) {
                // onSaved runs before onDismiss, so the caller receives the id while the form is
                // still in place.
                onSaved(savedId)
                onDismiss()
            } else {
                errorText = "Salvataggio non riuscito"
            }
        }
    }

    CreateScaffold(
        title = if (existing == null) "Nuovo movimento" else "Modifica movimento",
        saving = saving,
        canSave = canSave,
        error = errorText,
        onDismiss = onDismiss,
        onSave = onSave,
        saveLabel = if (existing == null) "Crea movimento" else "Salva modifiche",
    ) {
        // ── Banner auto-imputato ──────────────────────────────────────────
        // Avvisa che i campi sincronizzati possono essere sovrascritti dalla voce di origine.
        if (existing != null && cashIsAuto(existing)) {
            // The banner is shown only when editing a movement that cashIsAuto flags.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brand.amber.copy(alpha = 0.10f))
                    .padding(10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    tint = Brand.amber,
                    modifier = Modifier.size(16.dp),
                )
                Text(
                    "Movimento generato automaticamente. Puoi modificarlo, ma i campi " +
                        "sincronizzati (importo, descrizione, collegamenti) possono essere " +
                        "sovrascritti al prossimo aggiornamento della voce di origine " +
                        "(viaggio, intervento…).",
                    color = Brand.amber,
                    fontSize = 13.sp,
                )
            }
        }

        // Switching between income and expense does not reset toPay, which only takes effect while
        // the type is expense.
        FormSection("Movimento") {
            // Toggle Entrata/Uscita
            CashFormTypeSegmented(selected = type, onSelect = { type = it })
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    // A null from the date field is ignored and the current date is kept, so the
                    // movement date can never be cleared.
                    DateField("Data movimento", movementDate, { movementDate = it ?: movementDate })
                }
                Box(modifier = Modifier.weight(1f)) {
                    // Only digits, dots and commas are kept, so pasting "€ 12,50" leaves "12,50".
                    // A minus sign is dropped, so a negative amount cannot be typed.
                    OutlinedTextField(
                        value = amountText,
                        onValueChange = { raw ->
                            amountText = raw.filter { it.isDigit() || it == '.' || it == ',' }
                        },
                        label = { Text("Importo €") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                            imeAction = ImeAction.Next,
                        ),
                        leadingIcon = { Text("€") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Multi-line input. It is required through canSave, which checks the trimmed text.
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text("Descrizione *") },
                singleLine = false,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("es. Pedaggio autostradale Bologna-Roma") },
            )
            // A reference that is blank after trimming is saved as null.
            OutlinedTextField(
                value = referenceNumber,
                onValueChange = { referenceNumber = it },
                label = { Text("N° riferimento (opzionale)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Scontrino, bonifico…") },
            )
        }

        FormSection("Categorizzazione") {
            Text(
                "Categoria e sottocategoria saranno aggiunte in una sessione successiva " +
                    "(richiede fetch /api/cash-categories).",
                color = Brand.muted, fontSize = 12.sp,
            )
        }

        FormSection("Controparte") {
            // Clearing is disabled, but a null selection would still be mapped to "other".
            DropdownSelect(
                label = "Tipo controparte",
                selected = counterpartyType,
                options = COUNTERPARTY_TYPE_OPTIONS,
                onSelect = { if (it != counterpartyType) counterpartyId = ""; counterpartyType = it ?: "other" },
                allowClear = false,
            )
            // Switching the counterparty type clears the chosen client. A typed name is hidden, not
            // cleared; for a client counterparty the client's name is saved instead.
            if (counterpartyType == "client") {
                // A blank id passes null, so no client appears selected. Clearing stores an empty
                // string.
                DropdownSelect(
                    label = "Cliente",
                    selected = counterpartyId.ifBlank { null },
                    options = clientOptions,
                    onSelect = { counterpartyId = it ?: "" },
                    allowClear = true,
                )
            } else {
                OutlinedTextField(
                    value = counterpartyName,
                    onValueChange = { counterpartyName = it },
                    label = { Text("Nome controparte") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // The related client, vehicle and expense kind are independent of the counterparty. Each
        // one is cleared to an empty string and saved as null.
        FormSection("Collegamenti") {
            // Cliente correlato.
            DropdownSelect(
                label = "Cliente collegato",
                selected = relatedClientId.ifBlank { null },
                options = clientOptions,
                onSelect = { relatedClientId = it ?: "" },
                allowClear = true,
            )
            // Vehicle options use the combined plate, brand and model labels built above.
            DropdownSelect(
                label = "Veicolo collegato",
                selected = relatedVehicleId.ifBlank { null },
                options = vehicleOptions,
                onSelect = { relatedVehicleId = it ?: "" },
                allowClear = true,
            )
            // Picking the table's "" entry, labelled "—", also leaves an empty kind, which is
            // saved as null.
            DropdownSelect(
                label = "Tipo spesa veicolo",
                selected = vehicleExpenseKind.ifBlank { null },
                options = VEHICLE_EXPENSE_KIND_OPTIONS,
                onSelect = { vehicleExpenseKind = it ?: "" },
                allowClear = true,
            )
        }

        // Interruttore pagamento — solo alla creazione di un'uscita.
        if (existing == null && type == "expense") {
            FormSection("Stato pagamento") {
                // false means already paid and true means to pay, matching the value stored in
                // toPay.
                val paymentOptions = listOf(false to "Già pagato", true to "A pagare")
                Row(
                    modifier = Modifier.fillMaxWidth().background(Brand.line.copy(alpha = 0.55f), RoundedCornerShape(9.dp)).padding(2.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping a half sets toPay. The selected half gets the card background and
                    // semibold text.
                    paymentOptions.forEach { (forPay, lbl) ->
                        val sel = toPay == forPay
                        Box(
                            modifier = Modifier.weight(1f)
                                .background(if (sel) Brand.card else Color.Transparent, RoundedCornerShape(7.dp))
                                .clickableText(onClick = { toPay = forPay })
                                .padding(vertical = 7.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text(lbl, color = if (sel) Brand.ink else Brand.subtle, fontSize = 13.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal) }
                    }
                }
                // While toPay is false the due date picker is hidden and no due date is sent.
                if (toPay) {
                    // As with the movement date, a null pick keeps the previous due date.
                    DateField("Data scadenza", paymentDue, { paymentDue = it ?: paymentDue })
                    Text(
                        "« A pagare » NON compare ancora in Prima nota: sarà saldabile dalle Scadenze con un tap, e contribuirà ai totali una volta pagato.",
                        color = Brand.muted, fontSize = 12.sp,
                    )
                } else {
                    Text(
                        "« Già pagato » va direttamente in Prima nota.",
                        color = Brand.muted, fontSize = 12.sp,
                    )
                }
            }
        }

        FormSection("Note") {
            // Notes that are blank after trimming are saved as null.
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text("Note (opzionale)") },
                singleLine = false,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Two-option segmented control that reports the stored value of the tapped option. A selected
 * value matching neither option leaves both halves unselected.
 */
@Composable
internal fun CashFormTypeSegmented(selected: String, onSelect: (String) -> Unit) {
    // The first values in each pair are the stored type strings and must match the "expense"
    // checks in the save logic.
    val opts = listOf("expense" to "Uscita", "income" to "Entrata")
    // The track background and its 2dp inner padding match the payment switch in the form.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(Brand.line.copy(alpha = 0.55f), RoundedCornerShape(9.dp))
            .padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        opts.forEach { (value, label) ->
            val isSel = selected == value
            // Each option takes an equal half of the width through weight(1f).
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (isSel) Brand.card else Color.Transparent,
                        RoundedCornerShape(7.dp),
                    )
                    .clickableText(onClick = { onSelect(value) })
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (isSel) Brand.ink else Brand.subtle,
                    fontSize = 13.sp,
                    fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}
