package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.ui.theme.Brand

@Composable
fun VendorDetailScreen(initial: VendorDto, vm: AppViewModel, onClose: () -> Unit, editing: Boolean = false, onDismissEdit: () -> Unit = {}) {
    val vendors by vm.vendors.collectAsState()
    // Resta aggiornato con l'elenco (es. dopo modifica) cercandolo per id.
    val v = (vendors as? UiState.Ready)?.data?.firstOrNull { it.id == initial.id } ?: initial
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f lets the name take the leftover width, so a long label wraps
                    // instead of pushing the pill off the row.
                    Text(v.displayLabel, fontWeight = FontWeight.Bold, color = Brand.ink,
                        fontSize = 20.sp, modifier = Modifier.weight(1f))
                    // isPreferred is a nullable Boolean, so comparing with true treats null as not
                    // preferred.
                    if (v.isPreferred == true) StatusPill("Preferito", Brand.gold)
                }
                HorizontalDivider(color = Brand.line)
                Column {
                    DetailRow("Tipologia", vendorTypeLabel(v.vendorType))
                    // Null or blank fields are skipped, so no empty rows appear. The same applies
                    // to the notes card below.
                    v.legalName?.takeIf { it.isNotBlank() }?.let { DetailRow("Ragione sociale", it) }
                    v.vatNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("P.IVA", it) }
                    v.phone?.takeIf { it.isNotBlank() }?.let { DetailRow("Telefono", it) }
                    v.email?.takeIf { it.isNotBlank() }?.let { DetailRow("Email", it) }
                    v.pec?.takeIf { it.isNotBlank() }?.let { DetailRow("PEC", it) }
                    if (v.isCarrier == true) DetailRow("Vettore (padroncino)", "Sì")
                    // The address row appears only when addr returns a non-null string.
                    addr(v.address?.street, v.address?.zip, v.address?.city, v.address?.province)
                        ?.let { DetailRow("Indirizzo", it) }
                }
            }
        }
        v.notes?.takeIf { it.isNotBlank() }?.let {
            AppCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader("Note"); Text(it, color = Brand.ink, fontSize = 15.sp) } }
        }
        Spacer(Modifier.height(8.dp))
    }

    if (editing) {
        // The form gets v, the latest copy from the list, not initial. The first two callbacks
        // only end editing. The last one ends editing and then closes this screen too.
        VendorForm(vm, v, onDismissEdit, { onDismissEdit() }, { onDismissEdit(); onClose() })
    }
}
