package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.ui.theme.Brand

// Client detail screen: shows the client's details, tariffs and notes,
// and opens the edit form when requested.
@Composable
fun ClientDetailScreen(initial: ClientDto, vm: AppViewModel, onClose: () -> Unit, editing: Boolean = false, onDismissEdit: () -> Unit = {}) {
    val clients by vm.clients.collectAsState()
    // Prefers the client's current copy from the loaded list, so saved edits show here at once;
    // falls back to the passed-in client while the list is not Ready or no longer holds this id.
    val c = (clients as? UiState.Ready)?.data?.firstOrNull { it.id == initial.id } ?: initial
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(c.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Brand.ink)
                HorizontalDivider(color = Brand.line)
                Column {
                    // Blank values hide their row entirely, the same as null.
                    c.vatNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("P.IVA", it) }
                    c.taxCode?.takeIf { it.isNotBlank() }?.let { DetailRow("Cod. fiscale", it) }
                    c.email?.takeIf { it.isNotBlank() }?.let { DetailRow("Email", it) }
                    c.phone?.takeIf { it.isNotBlank() }?.let { DetailRow("Telefono", it) }
                    c.whatsappNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("WhatsApp", it) }
                    // Unlike the text fields, zero is still shown, as "0 gg".
                    c.paymentTermsDays?.let { DetailRow("Termini pagamento", "$it gg") }
                }
            }
        }
        if (!c.tariffs.isNullOrEmpty()) {
            AppCard { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionHeader("Tariffario")
                Column {
                    // The `!!` holds because the check above already excludes null and empty. Each
                    // label falls back from name to type to "Tariffa".
                    c.tariffs!!.forEach { t -> DetailRow(t.name ?: t.type ?: "Tariffa", formatEuro(t.amount)) }
                }
            } }
        }
        c.notes?.takeIf { it.isNotBlank() }?.let { n ->
            AppCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader("Note"); Text(n, fontSize = 15.sp, color = Brand.ink)
            } }
        }
        Spacer(Modifier.height(8.dp))
    }

    if (editing) {
        // The form gets the live copy. The last callback dismisses the form first and then closes
        // this screen as well.
        ClientForm(vm, c, onDismissEdit, { onDismissEdit() }, { onDismissEdit(); onClose() })
    }
}
