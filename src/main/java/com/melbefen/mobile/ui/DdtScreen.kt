package com.melbefen.mobile.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.DdtDto
import com.melbefen.mobile.data.DdtListItem
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.launch

/** Scarica il PDF del DDT e lo apre (come dal dettaglio viaggio). */
suspend fun openDdtPdf(context: Context, vm: AppViewModel, item: DdtListItem) = openDdtAction(context, vm, item)

private fun optLabel(opts: List<Pair<String, String>>, v: String?) = opts.firstOrNull { it.first == v }?.second ?: v ?: "—"

/** Lista DDT con ricerca per numero, cliente e destinatario. */
@Composable
fun DdtScreen(vm: AppViewModel, onOpen: (DdtListItem) -> Unit) {
    val state by vm.ddtList.collectAsState()
    val query = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.loadDdts() }
    LazyColumn(
        Modifier.fillMaxSize().background(Brand.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { DdtSearchRow(vm.can("documents:write") || vm.can("trips:write"), query, creating).Content() }
        when (val s = state) {
            is UiState.Failed -> item { DdtRetryItem(s, vm).Content() }
            is UiState.Ready -> {
                val q = query.value.trim().lowercase()
                val list = s.data.filter { d ->
                    listOfNotNull(d.ddt.ddtNumber, d.client?.legalName, d.ddt.recipientName).any { it.lowercase().contains(q) }
                }
                if (list.isEmpty()) item { if (q.isEmpty()) EmptyState("Nessun DDT.") else DdtEmptyItem(query).Content() }
                items(list.size, DdtItemKey({ (it as DdtListItem).ddt.id }, list), DdtItemContentType(DdtNullContentType, list)) { i ->
                    val d = list[i]
                    AppCard(onClick = DdtOpenAction(onOpen, d)) {
                        Column {
                            Text(d.ddt.ddtNumber ?: "DDT", color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Text(formatDate(d.ddt.ddtDate) + " · " + (d.client?.legalName ?: d.ddt.recipientName ?: "—"), color = Brand.subtle, fontSize = 13.sp)
                            Text(optLabel(DDT_STATUS_OPTS, d.ddt.status), color = Brand.navy, fontSize = 12.sp)
                        }
                    }
                }
            }
            else -> item { LoadingState("Carico i DDT…") }
        }
    }
    if (creating.value) DdtFormSheet(vm, null, onDismiss = { creating.value = false }, onSaved = { creating.value = false })
}

/** Dettaglio DDT: dati, merce, PDF, scarico con foto, modifica ed eliminazione. */
@Composable
fun DdtDetailScreen(item: DdtListItem, vm: AppViewModel, onBack: () -> Unit, editing: Boolean, onStartEditing: () -> Unit, onCancelEditing: () -> Unit) {
    val list by vm.ddtList.collectAsState()
    val d = list.itemsOrEmpty().firstOrNull { it.ddt.id == item.ddt.id } ?: item
    val dto = d.ddt
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val actionError = remember { mutableStateOf<String?>(null) }
    val unloading = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val canWrite = vm.can("documents:write") || vm.can("trips:write")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(dto.ddtNumber ?: "DDT", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Brand.ink)
                HorizontalDivider(color = Brand.line)
                Column {
                    DetailRow("Data", formatDate(dto.ddtDate))
                    DetailRow("Stato", optLabel(DDT_STATUS_OPTS, dto.status))
                    DetailRow("Cliente", d.client?.legalName ?: "—")
                    dto.recipientName?.takeIf { it.isNotBlank() }?.let { DetailRow("Destinatario", it) }
                    dto.destinationName?.takeIf { it.isNotBlank() }?.let { DetailRow("Destinazione", it) }
                    dto.carrierName?.takeIf { it.isNotBlank() }?.let { DetailRow("Vettore", it) }
                    DetailRow("Causale", optLabel(DDT_REASON_OPTS, dto.transportReason))
                    dto.numPackages?.let { DetailRow("Colli", "$it") }
                    dto.totalWeightKg?.let { DetailRow("Peso", "${plainNum(it)} kg") }
                    dto.unloadedAt?.let { DetailRow("Scaricato", formatDateTime(it)) }
                    dto.unloadNote?.takeIf { it.isNotBlank() }?.let { DetailRow("Nota scarico", it) }
                }
            }
        }
        if (dto.items.isNotEmpty()) AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionHeader("Merce")
                dto.items.forEach { DetailRow(it.description, "${plainNum(it.quantity)} ${it.unit ?: ""}".trim()) }
            }
        }
        dto.notes?.takeIf { it.isNotBlank() }?.let { n ->
            AppCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { SectionHeader("Note"); Text(n, fontSize = 15.sp, color = Brand.ink) } }
        }
        AppCard {
            Column {
                SectionHeader("Azioni")
                TextButton(onClick = {
                    actionError.value = null
                    scope.launch {
                        try { openDdtPdf(context, vm, d) }
                        catch (e: ApiException) { actionError.value = e.message }
                        catch (e: Exception) { actionError.value = "PDF non disponibile." }
                    }
                }) { Text("Apri PDF", color = Brand.navy) }
                if (canWrite) {
                    TextButton(onClick = onStartEditing) { Text("Modifica DDT", color = Brand.navy) }
                    TextButton(onClick = { unloading.value = true }) { Text("Scarico con foto", color = Brand.navy) }
                    TextButton(onClick = { confirmDelete.value = true }) { Text("Elimina DDT", color = Brand.red) }
                }
                actionError.value?.let { Text(it, color = Brand.red, fontSize = 13.sp) }
            }
        }
    }
    if (editing) DdtFormSheet(vm, dto, onDismiss = onCancelEditing, onSaved = { onCancelEditing() })
    if (unloading.value) DdtUnloadSheet(vm, dto) { unloading.value = false }
    if (confirmDelete.value) ConfirmDeleteDialog("Eliminare il DDT ${dto.ddtNumber ?: ""}?", { confirmDelete.value = false }) {
        scope.launch { deleteDdtDetail(vm, dto, onBack, actionError) }
    }
}

/** Conferma di eliminazione: "Elimina" chiude il dialogo ed esegue onConfirm. */
@Composable
fun ConfirmDeleteDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    text = { Text(text) },
    confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text("Elimina", color = Brand.red) } },
    dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } },
)

/** Scarico del DDT: foto dalla libreria e nota facoltativa. */
@Composable
private fun DdtUnloadSheet(vm: AppViewModel, dto: DdtDto, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val bytes = remember { mutableStateOf<ByteArray?>(null) }
    val name = remember { mutableStateOf<String?>(null) }
    val mime = remember { mutableStateOf<String?>(null) }
    val preview: MutableState<ImageBitmap?> = remember { mutableStateOf(null) }
    val note = remember { mutableStateOf("") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadPickedImage(context, uri, error, bytes, name, mime, preview) }
    }
    CreateScaffold(
        title = "Scarico ${dto.ddtNumber ?: "DDT"}",
        saving = saving.value,
        canSave = bytes.value != null,
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true
            scope.launch {
                try {
                    vm.unloadDdt(dto.id, bytes.value!!, name.value ?: "scarico.jpg", mime.value ?: "image/jpeg", note.value.trim().ifBlank { null })
                    onDismiss()
                } catch (e: ApiException) { error.value = e.message
                } catch (e: Exception) { error.value = "Caricamento non riuscito." }
                finally { saving.value = false }
            }
        },
        saveLabel = "Conferma scarico",
    ) {
        DdtUnloadSheetPreviewContent(picker, preview, bytes, name)()
        DdtUnloadSheetNoteField(note)()
    }
}
