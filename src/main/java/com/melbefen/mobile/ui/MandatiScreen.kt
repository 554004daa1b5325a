/*
 * Shows the list and the detail view of transport mandates. MandatiScreen loads the mandates once,
 * filters the Ready list with a lowercase query against number, vendor label and client name,
 * sorts it with MandateDateComparator and renders one row per mandate through MandateItemContent,
 * keyed by id. MandatiScreen also opens MandateFormSheet to create a new mandate.
 * MandateDetailScreen looks the mandate up again in the view model's list, so it shows saved
 * changes. Local flags and coroutines in the detail screen drive sending for signature, opening
 * the PDF, deleting and editing.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.MandateDto
import com.melbefen.mobile.data.MandateStop
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.launch

/** Card di un mandato nella lista. */
@Composable
fun MandateCard(dto: MandateDto, vendor: String?, client: String?, onClick: () -> Unit) {
    AppCard(onClick = onClick) {
        Column {
            Text(dto.number ?: "Mandato", color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // A missing vendor is shown as "—", while a missing client line is simply left out.
            Text(formatDate(dto.mandateDate) + " · " + (vendor ?: "—"), color = Brand.subtle, fontSize = 13.sp)
            client?.let { Text(it, color = Brand.subtle, fontSize = 13.sp) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatEuro(dto.price), color = Brand.ink, fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                // The signed state sets both the pill text and its colour: green when signed,
                // amber otherwise.
                StatusPill(if (dto.signed) "Firmato" else "Da firmare", if (dto.signed) Brand.green else Brand.amber)
            }
        }
    }
}

/** Lista dei mandati di trasporto, dal più recente, con ricerca. */
@Composable
fun MandatiScreen(vm: AppViewModel, onOpen: (MandateDto) -> Unit) {
    val state by vm.mandates.collectAsState()
    // These id-to-label maps are rebuilt on each recomposition and are used both for filtering and
    // for the rows.
    val vendors = vm.vendors.collectAsState().value.itemsOrEmpty().associate { it.id to it.displayLabel }
    val clients = vm.clients.collectAsState().value.itemsOrEmpty().associate { it.id to it.name }
    val query = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    // The Unit key runs the load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadMandates() }
    LazyColumn(
        Modifier.fillMaxSize().background(Brand.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(content = MandatiSearchItem(vm.can("mandates:write"), query, creating))
        when (val s = state) {
            is UiState.Failed -> item(content = MandatiRetryItem(s, vm))
            is UiState.Ready -> {
                // Matching ignores case and the query's outer spaces. An empty query matches any
                // mandate that has at least one of the three labels, but a mandate with no number,
                // vendor or client is always filtered out.
                val q = query.value.trim().lowercase()
                val list = s.data.filter { m ->
                    listOfNotNull(m.number, vendors[m.vendorId], clients[m.clientId]).any { it.lowercase().contains(q) }
                }.sortedWith(MandateDateComparator())
                // With no query the list shows a plain empty message; with a query it shows the
                // search-specific empty item.
                if (list.isEmpty()) {
                    if (q.isEmpty()) item { EmptyState("Nessun mandato.") } else item(content = MandatiEmptyItem(query))
                }
                val row = MandateItemContent(list, vendors, onOpen, clients)
                // Rows are keyed by mandate id, so row state follows the mandate when the order
                // changes. The content type is null for every row.
                items(list.size, MandatiItemsKeyLookup({ (it as MandateDto).id }, list), MandatiItemsTypeLookup(MandatiItemsDefaultContentType, list)) {
                    with(row) { invoke(it) }
                }
            }
            else -> item { LoadingState("Carico i mandati…") }
        }
    }
    // Both closing and a successful save hide the creation sheet.
    if (creating.value) MandateFormSheet(vm, null, onDismiss = { creating.value = false }, onSaved = { creating.value = false })
}

/**
 * Joins the non-blank parts of a stop with " · ". For example address "Via Roma" and time "08:00"
 * with no date give "Via Roma · 08:00", and a stop with nothing gives "—".
 */
private fun stopText(s: MandateStop?): String =
    listOfNotNull(s?.address, s?.date?.let { formatDate(it) }, s?.time).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "—" }

/** Dettaglio del mandato: dati, invio per firma, firmato/da firmare, PDF, modifica ed eliminazione. */
@Composable
fun MandateDetailScreen(mandate: MandateDto, vm: AppViewModel, onBack: () -> Unit, editing: Boolean, onCancelEditing: () -> Unit) {
    val list by vm.mandates.collectAsState()
    // Falls back to the mandate that was passed in when the list is not loaded or no longer holds
    // it.
    val m = list.itemsOrEmpty().firstOrNull { it.id == mandate.id } ?: mandate
    val vendor = vm.vendors.collectAsState().value.itemsOrEmpty().firstOrNull { it.id == m.vendorId }
    val client = vm.clients.collectAsState().value.itemsOrEmpty().firstOrNull { it.id == m.clientId }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sending = remember { mutableStateOf(false) }
    val actionMessage = remember { mutableStateOf("") }
    val actionError = remember { mutableStateOf("") }
    val confirmSend = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Write permission gates both the action card and the delete button.
    val canWrite = vm.can("mandates:write")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(m.number ?: "Mandato", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Brand.ink)
                HorizontalDivider(color = Brand.line)
                Column {
                    DetailRow("Data", formatDate(m.mandateDate))
                    DetailRow("Sub-vettore", vendor?.displayLabel ?: "—")
                    DetailRow("Cliente", client?.name ?: "—")
                    DetailRow("Carico", stopText(m.loading))
                    DetailRow("Scarico", stopText(m.unloading))
                    DetailRow("Prezzo", formatEuro(m.price))
                    m.priceNote?.takeIf { it.isNotBlank() }?.let { DetailRow("Nota prezzo", it) }
                    DetailRow("Firma", if (m.signed) "Firmato" else "Da firmare", if (m.signed) Brand.green else Brand.amber)
                }
            }
        }
        m.generalNotes?.takeIf { it.isNotBlank() }?.let { n ->
            AppCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { SectionHeader("Note"); Text(n, fontSize = 15.sp, color = Brand.ink) } }
        }
        if (canWrite) AppCard { MandateDetailActions(m, scope, vm, sending, actionMessage, actionError, confirmSend).Content() }
        AppCard {
            Column {
                TextButton(onClick = {
                    actionError.value = ""
                    scope.launch {
                        // The file name uses the number, or the id when there is no number. An
                        // ApiException shows its own message, and any other failure shows the
                        // generic text.
                        try { openPdfBytes(context, vm.downloadMandatePdf(m.id), "Mandato-${m.number ?: m.id}.pdf") }
                        catch (e: ApiException) { actionError.value = e.message ?: "PDF non disponibile." }
                        catch (e: Exception) { actionError.value = "PDF non disponibile." }
                    }
                }) { Text("Apri PDF", color = Brand.navy) }
                if (canWrite) TextButton(onClick = { confirmDelete.value = true }) { Text("Elimina mandato", color = Brand.red) }
                if (actionMessage.value.isNotBlank()) Text(actionMessage.value, color = Brand.green, fontSize = 13.sp)
                if (actionError.value.isNotBlank()) Text(actionError.value, color = Brand.red, fontSize = 13.sp)
            }
        }
    }
    // The caller decides when editing starts, and a successful save ends it through the same
    // callback as cancelling.
    if (editing) MandateFormSheet(vm, m, onDismiss = onCancelEditing, onSaved = { onCancelEditing() })
    // The confirm button is built by ConfirmSendButton and invoked here, and it receives the same
    // flags and messages as the action card.
    if (confirmSend.value) AlertDialog(
        onDismissRequest = { confirmSend.value = false },
        text = { Text("Inviare il mandato a ${vendor?.displayLabel ?: "vettore"} per la firma?") },
        confirmButton = { ConfirmSendButton(scope, vm, m, confirmSend, sending, actionMessage, actionError)() },
        dismissButton = { TextButton(onClick = { confirmSend.value = false }) { Text("Annulla") } },
    )
    // Deletion starts only after this confirmation and runs in the screen's coroutine scope
    // through deleteMandateAndClose.
    if (confirmDelete.value) ConfirmDeleteDialog("Eliminare il mandato ${m.number ?: ""}?", { confirmDelete.value = false }) {
        scope.launch { deleteMandateAndClose(vm, m, onBack, actionError) }
    }
}
