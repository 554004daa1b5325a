package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand

/** Elenco autisti: ricerca per nome, "+ Autista". */
@Composable
fun DriversScreen(vm: AppViewModel, onOpen: (DriverDto) -> Unit) {
    val state by vm.drivers.collectAsState()
    var query by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    val shown = state.itemsOrEmpty().filter { it.fullName.contains(query.trim(), ignoreCase = true) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SearchField(query, { query = it }, "Cerca autista…", false) }
                if (vm.can("drivers:write")) {
                    Spacer(Modifier.width(8.dp))
                    AnagNewButton("Autista") { creating = true }
                }
            }
        }
        when (val s = state) {
            is UiState.Failed -> item { AnagInlineRetry(s.message) { vm.loadAll(true) } }
            !is UiState.Ready -> item { LoadingState() }
            else -> if (shown.isEmpty()) item { EmptyState("Nessun autista.") } else items(shown, key = { it.id }) { d ->
                AppCard(onClick = { onOpen(d) }) {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(d.fullName, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Brand.ink)
                        d.phone?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 12.sp, color = Brand.subtle) }
                    }
                }
            }
        }
    }
    if (creating) {
        DriverForm(vm, null, { creating = false }, { creating = false }, {})
    }
}
