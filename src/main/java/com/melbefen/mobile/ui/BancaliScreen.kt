/*
 * Shows pallet balances for one client or vendor and lets the user register, edit and delete
 * movements. Picking a counterparty stores it in selected and clears dataState; a LaunchedEffect
 * keyed on its id and on reloadKey then fetches the balance, from which the per-type totals and
 * the movement cards are derived. The form and delete paths end by either switching the selection
 * or incrementing reloadKey, which is what refreshes the list. Loading errors show as an inline
 * retry; action errors show as an alert held in infoAlertState.
 */
package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.PalletBalanceResponse
import com.melbefen.mobile.data.PalletMovementDto
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.launch

// ── Bancali: saldo per controparte, movimenti, registrazione ─────────────────

val PALLET_TYPE_OPTIONS: List<Pair<String, String>> = listOf("EPAL" to "EPAL", "EUR" to "EUR")

/**
 * These are the kinds the form offers; "rettifica" is not among them but still gets a label in
 * palKindLabel.
 */
private val PAL_KIND_OPTIONS = listOf("consegna" to "Consegna", "ritiro" to "Ritiro", "trasferimento" to "Trasferimento")

/**
 * Unknown kinds are shown as stored: "consegna" gives "Consegna", while "xyz" stays "xyz".
 */
fun palKindLabel(kind: String): String = (PAL_KIND_OPTIONS + ("rettifica" to "Rettifica")).toMap()[kind] ?: kind

// A transfer also wrote the destination's movement, so it is only deleted, never edited.
fun isEditableKind(m: PalletMovementDto): Boolean = m.kind != "trasferimento"

/**
 * Fills in the counterparty name and the balance; a balance of 6 reads "risultano 6 bancali da
 * restituire".
 */
fun whatsAppMessage(client: String, balance: Int): String =
    "Buongiorno $client, dai nostri registri risultano $balance bancali da restituire. Grazie."

/**
 * Opens the statement PDF for the selected counterparty id; with no selection nothing is
 * requested. A failure becomes an info alert, and openingState is cleared in finally whether or
 * not the download worked.
 */
internal suspend fun balanceStatementRequest(
    vm: AppViewModel, context: Context, selIdState: MutableState<String?>,
    infoAlertState: MutableState<Pair<String, String>?>, openingState: MutableState<Boolean>,
) {
    try {
        // Reads selIdState, which the balance effect keeps in step with the current selection.
        selIdState.value?.let { openPdfBytes(context, vm.palletStatement(it), "estratto-bancali.pdf") }
    } catch (e: Exception) {
        infoAlertState.value = "Non riuscito" to (e.message ?: "Estratto conto non disponibile.")
    } finally {
        openingState.value = false
    }
}

@Composable
fun BancaliScreen(vm: AppViewModel, registering: Boolean, onCancelRegistering: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clients by vm.clients.collectAsState()
    val vendors by vm.vendors.collectAsState()
    // Clients come first, then vendors, each tagged "client" or "vendor".
    val parties = clients.itemsOrEmpty().map { PalCounterparty("client", it.id, it.name) } +
        vendors.itemsOrEmpty().map { PalCounterparty("vendor", it.id, it.displayLabel) }
    val pickerOpen = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<PalCounterparty?>(null) }
    val selIdState = remember { mutableStateOf<String?>(null) }
    val dataState = remember { mutableStateOf<PalletBalanceResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val reloadKey = remember { mutableStateOf(0) }
    val openingState = remember { mutableStateOf(false) }
    val infoAlertState = remember { mutableStateOf<Pair<String, String>?>(null) }
    val editingMovement = remember { mutableStateOf<PalletMovementDto?>(null) }
    val deleteTarget = remember { mutableStateOf<PalletMovementDto?>(null) }
    val sel = selected.value
    // Restarts when the selected id changes or reloadKey is bumped, which is the refresh path used
    // after saving, deleting or retrying.
    LaunchedEffect(sel?.id, reloadKey.value) {
        selIdState.value = sel?.id
        if (sel == null) return@LaunchedEffect
        // Success clears any earlier error; failure keeps the last data, but the error item takes
        // precedence in the list below.
        try { dataState.value = vm.palletBalance(sel.id); error.value = null }
        catch (e: Exception) { error.value = e.message }
    }
    val movements = dataState.value?.movements.orEmpty()
    // Each per-type balance is the sum of the deltas, with a null type counted as "—" and a null
    // delta as 0. For example, EPAL +10, EPAL -4, EUR +3 and EUR -3 give [EPAL to 6]; EUR is
    // dropped because it nets to zero.
    val balancesByType = movements.groupBy { it.palletType ?: "—" }.map { (t, l) -> t to l.sumOf { it.delta ?: 0 } }.filter { it.second != 0 }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { CounterpartyItem(pickerOpen, sel).invoke(this) }
        when {
            sel == null -> item { PalPromptItem(pickerOpen).invoke(this) }
            // The error is checked before the data, so a failed reload shows the retry even when
            // older data exists.
            error.value != null -> item { BancaliErrorItem(error, reloadKey).invoke(this) }
            dataState.value == null -> item { LoadingState() }
            else -> {
                item {
                    AppCard {
                        // The total is the sum of the non-zero per-type balances, 6 in the example
                        // above. The phone is the client's whatsappNumber, else its phone, else
                        // the vendor's phone.
                        BancaliBalanceContent(balancesByType, balancesByType.sumOf { it.second }, sel,
                            vm.clientById(sel.id)?.let { it.whatsappNumber ?: it.phone } ?: vm.vendorById(sel.id)?.phone,
                            null, selIdState, scope, vm, context, openingState, infoAlertState, dataState)
                    }
                }
                // Movements are shown in reverse of the server order: index 0 takes the last
                // movement.
                items(movements.size) { i -> PalMovementCard(movements[movements.lastIndex - i], editingMovement, deleteTarget) }
            }
        }
    }
    // Choosing a counterparty clears dataState, so the loading item replaces the previous
    // counterparty's balance until the new one arrives.
    if (pickerOpen.value) PalPickerSheet(parties, { pickerOpen.value = false }) { selected.value = it; dataState.value = null; pickerOpen.value = false }
    // The form appears for a new registration requested by the caller or for an edit; dismissing
    // ends both.
    if (registering || editingMovement.value != null) {
        PalMovementFormSheet(vm, sel, editingMovement.value, parties, { onCancelRegistering(); editingMovement.value = null }) { cp ->
            onCancelRegistering(); editingMovement.value = null
            // A save for a different counterparty switches the selection to it, which triggers its
            // load; otherwise reloadKey is bumped to fetch the current one again.
            if (cp.id != sel?.id) { selected.value = cp; dataState.value = null } else reloadKey.value += 1
        }
    }
    deleteTarget.value?.let { m ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    scope.launch {
                        // A failed delete shows an alert, but reloadKey is bumped either way, so
                        // the list is fetched again in both cases.
                        try { vm.deletePalletMovement(m.id) } catch (e: Exception) { infoAlertState.value = "Non riuscito" to (e.message ?: "Eliminazione non riuscita.") }
                        reloadKey.value += 1
                    }
                }) { Text("Elimina", color = Brand.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("Annulla", color = Brand.subtle) } },
            title = { Text("Eliminare il movimento?") },
        )
    }
    // Shared alert for failed actions; OK or dismissing clears it.
    infoAlertState.value?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { infoAlertState.value = null },
            confirmButton = { TextButton(onClick = { infoAlertState.value = null }) { Text("OK") } },
            title = { Text(title) },
            text = { Text(text) },
        )
    }
}

@Composable
private fun PalMovementCard(m: PalletMovementDto, editingMovement: MutableState<PalletMovementDto?>, deleteTarget: MutableState<PalletMovementDto?>) {
    val menuOpen = remember { mutableStateOf(false) }
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(palKindLabel(m.kind.orEmpty()) + " · " + (m.palletType ?: "—"), color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(listOfNotNull(formatDate(m.date), m.note?.ifBlank { null }).joinToString(" · "), color = Brand.subtle, fontSize = 12.sp)
            }
            // Sign and color come from the delta: 5 shows "+5" in green, 0 shows "0" in green and
            // -3 shows "-3" in red; a null delta counts as 0.
            val d = m.delta ?: 0
            Text((if (d > 0) "+" else "") + d, color = if (d >= 0) Brand.green else Brand.red, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Box {
                IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, "Azioni movimento", tint = Brand.subtle) }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    // The edit and delete actions work by setting editingMovement or deleteTarget,
                    // which BancaliScreen observes to open the form or the confirmation.
                    with(PalMovementCardMenu(m, EditMovementAction(m, editingMovement), DeleteMovementAction(m, deleteTarget), menuOpen)) { Content() }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PalPickerSheet(parties: List<PalCounterparty>, onDismiss: () -> Unit, onPick: (PalCounterparty) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Brand.background) {
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
            item { SectionHeader("Controparte") }
            items(parties.size) { i -> with(PalCounterpartyItem(parties, onPick)) { Content(i) } }
        }
    }
}

/** Registrazione (editing null) o modifica di un movimento bancali. */
@Composable
private fun PalMovementFormSheet(
    vm: AppViewModel, selected: PalCounterparty?, editing: PalletMovementDto?, parties: List<PalCounterparty>,
    onDismiss: () -> Unit, onSaved: (PalCounterparty) -> Unit,
) {
    // All fields are remembered without keys, so they take their initial values from editing and
    // selected only when the sheet enters composition.
    val scope = rememberCoroutineScope()
    val isEdit = editing != null
    val kind = remember { mutableStateOf(editing?.kind ?: "consegna") }
    val ctype = remember { mutableStateOf(selected?.type ?: "") }
    val cid = remember { mutableStateOf(selected?.id ?: "") }
    val cname = remember { mutableStateOf(selected?.name ?: "") }
    val toType = remember { mutableStateOf("") }
    val toId = remember { mutableStateOf("") }
    val toName = remember { mutableStateOf("") }
    val picking = remember { mutableStateOf("") }
    // The quantity field holds the magnitude of the delta: a delta of -7 prefills "7".
    val qty = remember { mutableStateOf(editing?.delta?.let { abs(it).toString() } ?: "") }
    val palletType = remember { mutableStateOf(editing?.palletType ?: "EPAL") }
    val note = remember { mutableStateOf(editing?.note ?: "") }
    // Falls back to today when parseDate returns null.
    val date = remember { mutableStateOf(parseDate(editing?.date) ?: LocalDate.now()) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val isTransfer = kind.value == "trasferimento"
    // The input is trimmed and parsed: " 12 " gives 12, while "12.5" or "abc" gives null.
    val qtyVal = qty.value.trim().toIntOrNull()
    // Saving needs a source counterparty, a numeric quantity unless the kind is "rettifica", and a
    // destination for transfers; a delivery with an empty quantity cannot be saved.
    CreateScaffold(
        title = if (isEdit) "Modifica movimento" else "Registra movimento",
        saving = saving.value,
        canSave = cid.value.isNotBlank() && (qtyVal != null || kind.value == "rettifica") && (!isTransfer || toId.value.isNotBlank()),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch {
                // Every form state is handed over, with qtyVal and isTransfer as computed during
                // this composition.
                savePalMovement(qtyVal, isEdit, vm, editing, onSaved, kind, ctype, cid, palletType, date, note, isTransfer, toType, toId, cname, error, saving)
            }
        },
        saveLabel = if (isEdit) "Salva modifiche" else "Registra",
    ) {
        PalMovementFormFields(isEdit, PAL_KIND_OPTIONS, kind, isTransfer, cname, picking, ctype, toName)
        PalMovementFormSheetContent(qty, palletType, note, kind, date)
    }
    // A non-empty picking opens the picker: "dest" fills the transfer destination and any other
    // value fills the source counterparty; it is reset after a pick or a dismissal.
    if (picking.value.isNotEmpty()) {
        PalPickerSheet(parties, { picking.value = "" }) { cp ->
            if (picking.value == "dest") { toType.value = cp.type; toId.value = cp.id; toName.value = cp.name }
            else { ctype.value = cp.type; cid.value = cp.id; cname.value = cp.name }
            picking.value = ""
        }
    }
}

@Composable
fun PalPromptCard(onSwitch: () -> Unit) {
    AppCard(onClick = onSwitch) {
        Text("Scegli un cliente o un fornitore per vederne il saldo bancali e i movimenti.", color = Brand.subtle, fontSize = 14.sp)
    }
}

@Composable
fun PalFootnoteButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Row(Modifier.clickableText(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The icon has no content description because the label beside it already says the same
        // thing.
        Icon(icon, null, Modifier.size(16.dp), tint = color)
        Text(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
