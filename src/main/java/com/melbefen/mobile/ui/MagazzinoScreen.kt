package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.WarehouseCategoryDto
import com.melbefen.mobile.data.WarehouseDto
import com.melbefen.mobile.data.WarehouseItemDto
import com.melbefen.mobile.data.WarehouseMovementDto
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Magazzino: depositi, articoli con giacenza, movimenti di carico/scarico, categorie.

internal val WAREHOUSE_KIND_OPTIONS = listOf("interna" to "Uso interno", "conto_terzi" to "Conto terzi")
internal val WAREHOUSE_OWNER_OPTIONS = listOf("own" to "Aziendale", "client" to "Cliente", "vendor" to "Fornitore")
internal val WAREHOUSE_UNIT_OPTIONS = listOf(
    "" to "—", "pz" to "Pezzi", "kg" to "Kg", "l" to "Litri", "m" to "Metri", "colli" to "Colli",
)

/** "12,5" o "12.5" → 12.5; testo vuoto o non numerico → null. */
internal fun String.whDouble(): Double? = trim().replace(',', '.').toDoubleOrNull()

internal fun whIsoDate(d: LocalDate): String = d.toString()

internal fun whQty(v: Double?): String =
    BigDecimal.valueOf(v ?: 0.0).stripTrailingZeros().toPlainString().replace('.', ',')

internal fun whKindLabel(kind: String?): String =
    WAREHOUSE_KIND_OPTIONS.firstOrNull { it.first == kind }?.second ?: kind.orEmpty()

private fun whUnitSuffix(unit: String?): String = unit?.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()

/** Scelta della categoria: tipo sempre dalla categoria; nome, unità e quantità solo se ancora vuoti. */
internal fun pickCategory(
    categoryId: MutableState<String>,
    categories: State<List<WarehouseCategoryDto>>,
    name: MutableState<String>,
    unit: MutableState<String>,
    kind: MutableState<String>,
    quantity: MutableState<String>,
    id: String?,
) {
    categoryId.value = id.orEmpty()
    val cat = categories.value.firstOrNull { it.id == id } ?: return
    kind.value = cat.kind
    if (name.value.isBlank()) name.value = cat.name
    if (unit.value.isBlank()) cat.defaultUnit?.let { unit.value = it }
    if (quantity.value.isBlank()) cat.defaultQuantity?.let { quantity.value = whQty(it) }
}

/** Applica le categorie consigliate e ne riporta l'esito in [actionMessage]. */
internal suspend fun seedWarehouseCategories(vm: AppViewModel, actionMessage: MutableState<String?>, seeding: MutableState<Boolean>) {
    try {
        val n = vm.seedWarehouseCategories()
        actionMessage.value = if (n > 0) "Aggiunte $n categorie consigliate." else "Le categorie consigliate sono già presenti."
    } catch (e: ApiException) {
        actionMessage.value = e.message
    } catch (_: Exception) {
        actionMessage.value = "Operazione non riuscita."
    } finally {
        seeding.value = false
    }
}

@Composable
internal fun WhSegmented(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (key, label) -> CapsuleChip(label, key == selected) { onSelect(key) } }
    }
}

@Composable
internal fun WhMovementRow(mv: WarehouseMovementDto, unitSuffix: String, canDelete: Boolean, deleting: Boolean, onDelete: () -> Unit) {
    val load = mv.type == "carico"
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(if (load) "Carico" else "Scarico", color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(listOfNotNull(formatDate(mv.movementDate), mv.vehiclePlate, mv.tripNumber, mv.reason).joinToString(" · "),
                color = Brand.subtle, fontSize = 12.sp)
        }
        Text((if (load) "+" else "−") + whQty(mv.quantity) + unitSuffix,
            color = if (load) Brand.green else Brand.red, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (canDelete) IconButton(onClick = onDelete, enabled = !deleting) {
            Icon(Icons.Filled.Delete, "Annulla movimento", tint = Brand.subtle)
        }
    }
}

/** Riga "Elimina …" con conferma; l'esito dell'eliminazione va in [error]. */
@Composable
private fun WhDeleteRow(label: String, saving: MutableState<Boolean>, error: MutableState<String?>, delete: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    DeleteEntityRow(label, saving) {
        scope.launch {
            try { delete() }
            catch (e: ApiException) { error.value = e.message }
            catch (e: Exception) { error.value = "Eliminazione non riuscita." }
            finally { saving.value = false }
        }
    }
}

// ── Depositi ──────────────────────────────────────────────────────────────────

@Composable
fun MagazzinoScreen(vm: AppViewModel, onOpen: (WarehouseDto) -> Unit, onCategories: () -> Unit) {
    LaunchedEffect(Unit) { vm.loadWarehouses() }
    val state by vm.warehouses.collectAsState()
    val items by vm.warehouseItems.collectAsState()
    var creating by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Categorie", Modifier.weight(1f).clickableText(onClick = onCategories),
                    color = Brand.navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (vm.can("warehouse:write")) AnagNewButton("Deposito") { creating = true }
            }
        }
        when (val s = state) {
            is UiState.Failed -> item { AnagInlineRetry(s.message) { vm.loadWarehouses(true) } }
            !is UiState.Ready -> item { LoadingState() }
            is UiState.Ready -> if (s.data.isEmpty()) item { EmptyState("Nessun magazzino.") }
            else items(s.data, key = { it.id }) { w ->
                AppCard(onClick = { onOpen(w) }) {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(w.name.ifBlank { "Deposito" }, color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        val address = listOfNotNull(w.address?.street, w.address?.city).filter { it.isNotBlank() }.joinToString(", ")
                        if (address.isNotEmpty()) Text(address, color = Brand.subtle, fontSize = 13.sp)
                        Text("${items.count { it.warehouseId == w.id }} articoli", color = Brand.subtle, fontSize = 13.sp)
                    }
                }
            }
        }
    }
    if (creating) WarehouseForm(vm, null, { creating = false }, {})
}

/** Creazione (existing null) o modifica di un deposito, con l'eliminazione. */
@Composable
private fun WarehouseForm(vm: AppViewModel, existing: WarehouseDto?, onDismiss: () -> Unit, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val street = remember { mutableStateOf(existing?.address?.street ?: "") }
    val zip = remember { mutableStateOf(existing?.address?.zip ?: "") }
    val city = remember { mutableStateOf(existing?.address?.city ?: "") }
    val province = remember { mutableStateOf(existing?.address?.province ?: "") }
    val notes = remember { mutableStateOf(existing?.notes ?: "") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    CreateScaffold(
        title = if (existing == null) "Nuovo magazzino" else "Modifica magazzino",
        saving = saving.value,
        canSave = name.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch {
                try {
                    vm.saveWarehouse(existing?.id, buildJsonObject {
                        put("name", JsonPrimitive(name.value.trim()))
                        put("address", buildJsonObject {
                            put("street", JsonPrimitive(street.value.trim())); put("zip", JsonPrimitive(zip.value.trim()))
                            put("city", JsonPrimitive(city.value.trim())); put("province", JsonPrimitive(province.value.trim()))
                        })
                        put("notes", JsonPrimitive(notes.value.trim()))
                    })
                    onDismiss()
                } catch (e: ApiException) { error.value = e.message }
                catch (e: Exception) { error.value = "Errore inatteso." }
                finally { saving.value = false }
            }
        },
        saveLabel = if (existing == null) "Crea magazzino" else "Salva modifiche",
        deleteContent = if (existing != null) {
            @Composable {
                WhDeleteRow("Elimina magazzino", saving, error) { vm.deleteWarehouse(existing.id); onDeleted() }
            }
        } else null,
    ) {
        FormSection("Deposito") {
            FormTextField("Nome *", name.value, { name.value = it }, "es. Deposito Milano")
            ClientFormAddressRow(street, zip, city, province).Indirizzo()
            FormTextField("Note", notes.value, { notes.value = it }, singleLine = false)
        }
    }
}

// ── Articoli ──────────────────────────────────────────────────────────────────

@Composable
fun WarehouseDetailScreen(
    warehouse: WarehouseDto, vm: AppViewModel, onOpenItem: (WarehouseItemDto) -> Unit, editing: Boolean,
    onCancelEditing: () -> Unit, addingItem: Boolean, onCancelAddingItem: () -> Unit, onBack: () -> Unit,
) {
    val all by vm.warehouseItems.collectAsState()
    val query = remember { mutableStateOf("") }
    val q = query.value.trim()
    val shown = all.filter { it.warehouseId == warehouse.id && listOfNotNull(it.name, it.sku).any { s -> s.contains(q, ignoreCase = true) } }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { WarehouseDetailSearchField(query) }
        if (shown.isEmpty()) item { EmptyState(if (q.isEmpty()) "Nessun articolo in questo magazzino." else "Nessun articolo trovato.") }
        shown.groupBy { it.kind }.forEach { (kind, list) ->
            item { WarehouseKindLabel(whKindLabel(kind))(this) }
            items(list, key = { it.id }) { i ->
                AppCard(onClick = { onOpenItem(i) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(i.name.ifBlank { "Articolo" }, color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            i.sku?.takeIf { it.isNotBlank() }?.let { Text("Cod. $it", color = Brand.subtle, fontSize = 12.sp) }
                        }
                        Text(whQty(i.quantity) + whUnitSuffix(i.unit), color = if (i.isLow) Brand.red else Brand.ink,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
    if (editing) {
        val current = vm.warehouses.collectAsState().value.itemsOrEmpty().firstOrNull { it.id == warehouse.id } ?: warehouse
        WarehouseForm(vm, current, onCancelEditing) { onCancelEditing(); onBack() }
    }
    if (addingItem) WarehouseItemForm(vm, warehouse.id, null, onCancelAddingItem, {})
}

/** Creazione (existing null) o modifica di un articolo, con l'eliminazione. */
@Composable
private fun WarehouseItemForm(vm: AppViewModel, warehouseId: String, existing: WarehouseItemDto?, onDismiss: () -> Unit, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val categories = vm.warehouseCategories.collectAsState()
    val clients = vm.clients.collectAsState().value.itemsOrEmpty()
    val vendors = vm.vendors.collectAsState().value.itemsOrEmpty()
    val categoryId = remember { mutableStateOf(existing?.categoryId ?: "") }
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val description = remember { mutableStateOf(existing?.description ?: "") }
    val kind = remember { mutableStateOf(existing?.kind ?: "interna") }
    val quantity = remember { mutableStateOf(existing?.quantity?.let(::whQty) ?: "") }
    val unit = remember { mutableStateOf(existing?.unit ?: "") }
    val minQuantity = remember { mutableStateOf(existing?.minQuantity?.let(::whQty) ?: "") }
    val sku = remember { mutableStateOf(existing?.sku ?: "") }
    val ownerType = remember { mutableStateOf(existing?.ownerType ?: "own") }
    val ownerClientId = remember { mutableStateOf(existing?.ownerClientId ?: "") }
    val ownerVendorId = remember { mutableStateOf(existing?.ownerVendorId ?: "") }
    val notes = remember { mutableStateOf(existing?.notes ?: "") }
    val creatingClient = remember { mutableStateOf(false) }
    val creatingVendor = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    CreateScaffold(
        title = if (existing == null) "Nuovo articolo" else "Modifica articolo",
        saving = saving.value,
        canSave = name.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch {
                runWarehouseItemSave(vm, existing, warehouseId, onDismiss, categoryId.value, name.value, description.value, kind.value,
                    quantity.value, unit.value, minQuantity.value, sku.value, ownerType.value, ownerClientId.value, ownerVendorId.value,
                    notes.value, error, saving)
            }
        },
        saveLabel = if (existing == null) "Crea articolo" else "Salva modifiche",
        deleteContent = if (existing != null) {
            @Composable {
                DeleteEntityRow("Elimina articolo", saving) {
                    scope.launch { deleteWarehouseItemAction(vm, existing, onDeleted, error, saving) }
                }
            }
        } else null,
    ) {
        WarehouseItemFormSections(categoryId, categories, name, unit, kind, quantity, sku, description, ownerType, clients,
            ownerClientId, vm, vendors, ownerVendorId, creatingClient, creatingVendor, minQuantity, notes, existing)()
    }
    if (creatingClient.value) {
        CreateEntityDialog(CreateKind.CLIENT, vm, { creatingClient.value = false }) { ownerClientId.value = it; creatingClient.value = false }
    }
    if (creatingVendor.value) {
        CreateEntityDialog(CreateKind.VENDOR, vm, { creatingVendor.value = false }) { ownerVendorId.value = it; creatingVendor.value = false }
    }
}

// ── Scheda articolo e movimenti ───────────────────────────────────────────────

@Composable
fun WarehouseItemDetailScreen(warehouseId: String, item: WarehouseItemDto, vm: AppViewModel, editing: Boolean, onCancelEditing: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val all by vm.warehouseItems.collectAsState()
    val cur = all.firstOrNull { it.id == item.id } ?: item
    val categories = vm.warehouseCategories.collectAsState()
    val clients by vm.clients.collectAsState()
    val vendors by vm.vendors.collectAsState()
    val movements = remember { mutableStateOf<List<WarehouseMovementDto>>(emptyList()) }
    val loadingMov = remember { mutableStateOf(true) }
    val movError = remember { mutableStateOf<String?>(null) }
    val reloadKey = remember { mutableIntStateOf(0) }
    val registering = remember { mutableStateOf(false) }
    val deletingMov = remember { mutableStateOf(false) }
    val pendingDeleteMov = remember { mutableStateOf<WarehouseMovementDto?>(null) }
    LaunchedEffect(reloadKey.intValue) {
        loadingMov.value = true; movError.value = null
        try { movements.value = vm.warehouseItemMovements(item.id).movements }
        catch (e: CancellationException) { throw e }
        catch (e: ApiException) { movError.value = e.message }
        catch (e: Exception) { movError.value = "Movimenti non disponibili." }
        loadingMov.value = false
    }
    val unitSuffix = whUnitSuffix(cur.unit)
    val ownerName = when (cur.ownerType) {
        "client" -> clients.itemsOrEmpty().firstOrNull { it.id == cur.ownerClientId }?.name
        "vendor" -> vendors.itemsOrEmpty().firstOrNull { it.id == cur.ownerVendorId }?.displayLabel
        else -> null
    }
    val ownerValue = listOfNotNull(WAREHOUSE_OWNER_OPTIONS.firstOrNull { it.first == cur.ownerType }?.second, ownerName).joinToString(" · ")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AppCard { WarehouseItemDetailContent(cur, ownerValue, unitSuffix, categories) }
        AppCard {
            WarehouseMovementsContent(vm.can("warehouse:write"), registering, movements, loadingMov, movError, reloadKey, unitSuffix,
                deletingMov, pendingDeleteMov).Content()
        }
        Box(Modifier.padding(bottom = 24.dp))
    }
    if (registering.value) {
        WarehouseMovementSheet(vm, cur, { registering.value = false }) { registering.value = false; reloadKey.intValue++ }
    }
    pendingDeleteMov.value?.let { m ->
        AlertDialog(
            onDismissRequest = { pendingDeleteMov.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDeleteMov.value = null; deletingMov.value = true
                    scope.launch { runWarehouseMovementDeletion(vm, cur, m, reloadKey, movError, deletingMov) }
                }) { Text("Annulla movimento", color = Brand.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteMov.value = null }) { Text("Chiudi", color = Brand.subtle) } },
            title = { Text("Annullare il movimento?") },
            text = { Text("La giacenza viene ricalcolata.") },
        )
    }
    if (editing) WarehouseItemForm(vm, warehouseId, cur, onCancelEditing) { onCancelEditing(); onBack() }
}

/** Foglio di registrazione di un carico o scarico. */
@Composable
private fun WarehouseMovementSheet(vm: AppViewModel, item: WarehouseItemDto, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val vehicles by vm.vehicles.collectAsState()
    val type = remember { mutableStateOf("uso") }
    val qty = remember { mutableStateOf("") }
    val date = remember { mutableStateOf(LocalDate.now()) }
    val vehicleId = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val creatingVehicle = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val qtyVal = qty.value.whDouble()
    CreateScaffold(
        title = "Movimento di magazzino",
        saving = saving.value,
        canSave = qtyVal != null,
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch { saveWarehouseMovementAction(vm, item.id, onSaved, qtyVal, type, date, vehicleId, reason, error, saving) }
        },
        saveLabel = "Registra movimento",
    ) {
        FormSection("Movimento") { WarehouseMovementTypeQtyDateFields(type, item.unit, qty, date) }
        FormSection("Dettagli") {
            WarehouseMovementVehicleReasonFields(vehicles.itemsOrEmpty().map { it.id to (it.plate ?: it.id) }, vehicleId, vm, reason, creatingVehicle)
        }
    }
    if (creatingVehicle.value) {
        CreateEntityDialog(CreateKind.VEHICLE, vm, { creatingVehicle.value = false }) { vehicleId.value = it; creatingVehicle.value = false }
    }
}

// ── Categorie ─────────────────────────────────────────────────────────────────

@Composable
fun WarehouseCategoriesScreen(vm: AppViewModel) {
    LaunchedEffect(Unit) { vm.loadWarehouses() }
    val scope = rememberCoroutineScope()
    val categories by vm.warehouseCategories.collectAsState()
    val seeding = remember { mutableStateOf(false) }
    val actionMessage = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<WarehouseCategoryDto?>(null) }
    val seedRow = WarehouseCategoriesSeedRow(scope, vm, seeding, actionMessage, creating)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { seedRow(this) }
        actionMessage.value?.let { item { Text(it, color = Brand.subtle, fontSize = 13.sp) } }
        if (categories.isEmpty()) item { EmptyState("Nessuna categoria.") }
        items(categories, key = { it.id }) { c ->
            AppCard(onClick = { editing = c }) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(c.name, color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(listOfNotNull(whKindLabel(c.kind), c.defaultUnit).joinToString(" · "), color = Brand.subtle, fontSize = 13.sp)
                }
            }
        }
    }
    if (creating.value) WarehouseCategoryForm(vm, null) { creating.value = false }
    editing?.let { WarehouseCategoryForm(vm, it) { editing = null } }
}

@Composable
private fun WarehouseCategoryForm(vm: AppViewModel, existing: WarehouseCategoryDto?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val kind = remember { mutableStateOf(existing?.kind ?: "interna") }
    val unit = remember { mutableStateOf(existing?.defaultUnit ?: "") }
    val qty = remember { mutableStateOf(existing?.defaultQuantity?.let(::whQty) ?: "") }
    val description = remember { mutableStateOf(existing?.description ?: "") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    CreateScaffold(
        title = if (existing == null) "Nuova categoria" else "Modifica categoria",
        saving = saving.value,
        canSave = name.value.isNotBlank(),
        error = error.value,
        onDismiss = onDismiss,
        onSave = {
            saving.value = true; error.value = null
            scope.launch { saveWarehouseCategory(vm, existing, onDismiss, name, kind, unit, qty, description, error, saving) }
        },
        saveLabel = if (existing == null) "Crea categoria" else "Salva modifiche",
        deleteContent = if (existing != null) {
            @Composable {
                WhDeleteRow("Elimina categoria", saving, error) { vm.deleteWarehouseCategory(existing.id); onDismiss() }
            }
        } else null,
    ) {
        WarehouseCategoryNameKindFields(name, kind)
        WarehouseCategoryUnitQtyDescriptionFields(unit, qty, description)
    }
}
