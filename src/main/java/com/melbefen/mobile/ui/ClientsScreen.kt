/*
 * Lists clients from `vm.clients` and filters them in memory by a trimmed query and an optional
 * pipeline stage. One body item is chosen by state: failure, loading, a truly empty list, an empty
 * filtered result, or the rows themselves. The create entry and the stage row always sit above the
 * body. The creation form is shown outside the list while `creating` is true.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.itemsOrEmpty

/** Elenco clienti: ricerca per nome o P.IVA, filtro per fase, "+ Cliente". */
@Composable
fun ClientsScreen(vm: AppViewModel, onOpen: (ClientDto) -> Unit) {
    val state by vm.clients.collectAsState()
    val query = remember { mutableStateOf("") }
    val stage = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    // The query is trimmed, and an empty one matches any client with at least one non-null name,
    // legal name or VAT number, since `contains("")` is true; "it12" matches the VAT number
    // "IT12345" because case is ignored.
    val q = query.value.trim()
    val shown = state.itemsOrEmpty().filter { c ->
        (stage.value == null || c.pipelineStage == stage.value) &&
            listOfNotNull(c.name, c.legalName, c.vatNumber).any { it.contains(q, ignoreCase = true) }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The create entry is shown only with the "clients:write" permission and shares `creating`
        // with the form below.
        item { ClientsScreenCreateItem(vm.can("clients:write"), creating, query)(this) }
        item { ClientsScreenStageRow(stage)(this) }
        when {
            // Failure is checked before not-ready, so an error is never shown as loading.
            state is UiState.Failed -> item { ClientsFailedItem(state, vm) }
            state !is UiState.Ready -> item { LoadingState() }
            // The plain empty message appears only with no query and no stage; any active filter
            // gives the notice with a reset instead.
            shown.isEmpty() && q.isEmpty() && stage.value == null -> item { EmptyState("Nessun cliente.") }
            shown.isEmpty() -> item { ClientsEmptyFilteredItem(query, stage) }
            else -> items(shown, key = { it.id }) { c -> AppCard(onClick = { openClient(c, onOpen) }) { ClientRow(c) } }
        }
    }
    if (creating.value) {
        // Both callbacks given here only reset `creating`, closing the form; the last one does
        // nothing.
        ClientForm(vm, null, { creating.value = false }, { creating.value = false }, {})
    }
}
