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
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.ui.theme.Brand

// Driver detail screen: personal data, expiries, documents, contract and notes, with an optional edit form.
@Composable
fun DriverDetailScreen(initial: DriverDto, vm: AppViewModel, onClose: () -> Unit, editing: Boolean = false, onDismissEdit: () -> Unit = {}) {
    val drivers by vm.drivers.collectAsState()
    // Prefer the live list entry so saved edits show here; fall back to the passed-in driver while
    // the list is not Ready or no longer holds this id.
    val dto = (drivers as? UiState.Ready)?.data?.firstOrNull { it.id == initial.id } ?: initial
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(dto.fullName, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Brand.ink, modifier = Modifier.weight(1f))
                    // A status with no DRIVER_STATUS entry shows no pill.
                    DRIVER_STATUS[dto.status]?.let { StatusPill(it.first, it.second) }
                }
                HorizontalDivider(color = Brand.line)
                Column {
                    dto.phone?.takeIf { it.isNotBlank() }?.let { DetailRow("Telefono", it) }
                    dto.email?.takeIf { it.isNotBlank() }?.let { DetailRow("Email", it) }
                    // A dash appears both when no vehicle is assigned and when the id is not found
                    // by vehicleById.
                    val mezzo = dto.primaryVehicleId?.let { vm.vehicleById(it)?.plate ?: "—" } ?: "—"
                    DetailRow("Mezzo assegnato", mezzo)
                    // The place of birth is appended after " · " only when it is not blank.
                    dto.dateOfBirth?.let { DetailRow("Data di nascita", formatDate(it) + (dto.placeOfBirth?.takeIf { p -> p.isNotBlank() }?.let { p -> " · $p" } ?: "")) }
                    addr(dto.address?.street, dto.address?.zip, dto.address?.city, dto.address?.province)?.let { DetailRow("Indirizzo", it) }
                }
            }
        }
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("Scadenze autista")
                Column {
                    // These five rows always render, even when the date is null, unlike the
                    // document expiry below.
                    ExpiryRow("Patente", dto.drivingLicenseExpiresAt)
                    ExpiryRow("CQC", dto.cqcExpiresAt)
                    ExpiryRow("ADR", dto.adrExpiresAt)
                    ExpiryRow("Visita medica", dto.medicalExamExpiresAt)
                    ExpiryRow("Carta tachigrafo", dto.tachoCardExpiresAt)
                }
            }
        }
        // Show the card only when at least one of its rows would render. A document type without a
        // number alone does not count.
        if (listOf(dto.idDocumentNumber, dto.drivingLicenseNumber, dto.cqcNumber, dto.tachoCardNumber).any { !it.isNullOrBlank() } || dto.idDocumentExpiresAt != null) {
            AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader("Documenti")
                    Column {
                        dto.idDocumentNumber?.takeIf { it.isNotBlank() }?.let {
                            val tipo = dto.idDocumentType?.takeIf { t -> t.isNotBlank() }
                            // Drop a blank type, so type "CI" with number "AB123" gives "CI
                            // AB123", and a missing type gives just "AB123".
                            DetailRow("Documento", listOfNotNull(tipo, it).joinToString(" "))
                        }
                        dto.idDocumentExpiresAt?.let { ExpiryRow("Scadenza documento", it) }
                        dto.drivingLicenseNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("Numero patente", it) }
                        dto.cqcNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("Numero CQC", it) }
                        dto.tachoCardNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("Numero carta tachigrafo", it) }
                    }
                }
            }
        }
        // isAlsoEmployee is nullable, so only an explicit true counts; null and false both hide
        // that row.
        if (!dto.contractType.isNullOrBlank() || dto.hireDate != null || dto.hourlyCost != null || dto.isAlsoEmployee == true) {
            AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader("Rapporto di lavoro")
                    Column {
                        dto.contractType?.takeIf { it.isNotBlank() }?.let { DetailRow("Tipo contratto", it) }
                        dto.hireDate?.let { DetailRow("Data assunzione", formatDate(it)) }
                        dto.hourlyCost?.let { DetailRow("Costo orario", formatEuro(it)) }
                        if (dto.isAlsoEmployee == true) DetailRow("È anche dipendente", "Sì", Brand.green)
                    }
                }
            }
        }
        dto.notes?.takeIf { it.isNotBlank() }?.let {
            AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionHeader("Note")
                    Text(it, fontSize = 15.sp, color = Brand.ink)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    if (editing) {
        // The form gets the current dto, not `initial`. Both trailing callbacks end editing, and
        // the last one also closes this screen, dismissing first.
        DriverForm(vm, dto, onDismissEdit, { onDismissEdit() }, { onDismissEdit(); onClose() })
    }
}
