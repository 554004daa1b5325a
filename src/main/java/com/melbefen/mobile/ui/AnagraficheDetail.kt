/*
 * Renders the read-only detail screens for a client, a driver and a vendor, each as a scrolling
 * column of cards whose rows appear only when the matching field has a value. Each screen collects
 * its list flow from AppViewModel and, once that list is Ready, shows the entry with the same id
 * instead of the object it was given, so saved edits show up without reopening the screen. When
 * editing is true, the matching form is composed after the content with that refreshed object.
 * Lookup tables turn stored codes into Italian labels and brand colors, and addr joins address
 * parts into one line.
 */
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.ui.theme.Brand

// ── Helper UI ────────────────────────────────────────────────────────────────

/** Indirizzo su una riga, "via, CAP città, (prov)" — null se vuoto. */
private fun addr(street: String?, zip: String?, city: String?, province: String?): String? {
    // Joins zip and city with a space and drops blank parts: zip "Z" and city "C" give "Z C". If
    // both are missing, the result is "", which the takeIf below removes.
    val zipAndCity = listOfNotNull(zip?.takeIf { it.isNotBlank() }, city?.takeIf { it.isNotBlank() })
        .joinToString(" ")
    // Joins the parts with ", " and wraps the province in parentheses, so street S, zip Z, city C
    // and province P give "S, Z C, (P)". When every part is null or blank, the joined string is
    // empty and the function returns null, so callers skip the address row.
    return listOfNotNull(street?.takeIf { it.isNotBlank() },
        zipAndCity.takeIf { it.isNotBlank() },
        province?.takeIf { it.isNotBlank() }?.let { "($it)" })
        .joinToString(", ").takeIf { it.isNotBlank() }
}

/**
 * Each triple is a stored code, a label and a color. Being a list, it keeps the declared order
 * from lead to inactive.
 */
val CLIENT_PIPELINE_STAGES: List<Triple<String, String, Color>> = listOf(
    Triple("lead", "Lead", Brand.Blue),
    Triple("active", "Attivo", Brand.Green),
    Triple("at_risk", "A rischio", Brand.Amber),
    Triple("lost", "Perso", Brand.Red),
    Triple("inactive", "Inattivo", Brand.Subtle),
)

/**
 * Keyed by the driver's status code. An unknown or null status finds no entry, so the header draws
 * no pill.
 */
private val DRIVER_STATUS: Map<String, Pair<String, Color>> = mapOf(
    "active" to ("Attivo" to Brand.Green),
    "sick_leave" to ("Malattia" to Brand.Amber),
    "vacation" to ("Ferie" to Brand.Blue),
    "terminated" to ("Cessato" to Brand.Red),
    "inactive" to ("Inattivo" to Brand.Subtle),
)

/**
 * Code-to-label pairs in display order.
 */
val VENDOR_TYPES: List<Pair<String, String>> = listOf(
    "officina" to "Officina", "vettore" to "Vettore", "carburante" to "Carburante", "gommista" to "Gommista",
    "ricambi" to "Ricambi", "assicurazione" to "Assicurazione", "altro" to "Altro",
)

/**
 * Falls back from the label to the raw code, then to "—". For example, "gommista" gives
 * "Gommista", an unlisted "x" gives "x" and null gives "—". The map is rebuilt with toMap on every
 * call.
 */
fun vendorTypeLabel(t: String?): String = VENDOR_TYPES.toMap()[t] ?: t ?: "—"

// Client detail screen: shows the client's details, tariffs and notes,
// and opens the edit form when requested.
@Composable
fun ClientDetailScreen(client: ClientDto, vm: AppViewModel, onBack: () -> Unit, editing: Boolean = false, onCancelEditing: () -> Unit = {}) {
    // collectAsState recomposes this screen whenever the client list flow emits.
    val clients by vm.clients.collectAsState()
    // While the list is not Ready, or if it holds no entry with this id, the client passed in is
    // shown.
    val c = (clients as? UiState.Ready)?.data?.firstOrNull { it.id == client.id } ?: client
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(c.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Brand.ink)
                HorizontalDivider(color = Brand.line)
                Column {
                    c.vatNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("P.IVA", it) }
                    c.taxCode?.takeIf { it.isNotBlank() }?.let { DetailRow("Cod. fiscale", it) }
                    c.email?.takeIf { it.isNotBlank() }?.let { DetailRow("Email", it) }
                    c.phone?.takeIf { it.isNotBlank() }?.let { DetailRow("Telefono", it) }
                    c.whatsappNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("WhatsApp", it) }
                    // Not checked for blank, so a value of 0 still shows, and 30 reads "30 gg".
                    c.paymentTermsDays?.let { DetailRow("Termini pagamento", "$it gg") }
                }
            }
        }
        // isNullOrEmpty covers both a null and an empty list. The !! below depends on this check.
        if (!c.tariffs.isNullOrEmpty()) {
            AppCard { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionHeader("Tariffario")
                Column {
                    // Each label falls back from name to type to "Tariffa", and the amount is
                    // formatted by formatEuro.
                    c.tariffs!!.forEach { t -> DetailRow(t.name ?: t.type ?: "Tariffa", formatEuro(t.amount)) }
                }
            } }
        }
        c.notes?.takeIf { it.isNotBlank() }?.let { n ->
            AppCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader("Note"); Text(n, fontSize = 15.sp, color = Brand.ink)
            } }
        }
        // Adds extra room below the last card on top of the column padding.
        Spacer(Modifier.height(8.dp))
    }

    if (editing) {
        // The form gets c, the refreshed client. The second callback only ends editing. The third
        // ends editing and then leaves the screen.
        ClientForm(vm, c, onCancelEditing, { onCancelEditing() }, { onCancelEditing(); onBack() })
    }
}

// Driver detail screen: personal data, expiries, documents, contract and notes, with an optional edit form.
@Composable
fun DriverDetailScreen(driver: DriverDto, vm: AppViewModel, onBack: () -> Unit, editing: Boolean = false, onCancelEditing: () -> Unit = {}) {
    val drivers by vm.drivers.collectAsState()
    // Same refresh-by-id lookup as the client screen. The passed driver is the fallback until the
    // list is Ready.
    val dto = (drivers as? UiState.Ready)?.data?.firstOrNull { it.id == driver.id } ?: driver
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the name take the leftover width, which pushes the status
                    // pill to the right edge.
                    Text(dto.fullName, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Brand.ink, modifier = Modifier.weight(1f))
                    DRIVER_STATUS[dto.status]?.let { StatusPill(it.first, it.second) }
                }
                HorizontalDivider(color = Brand.line)
                Column {
                    dto.phone?.takeIf { it.isNotBlank() }?.let { DetailRow("Telefono", it) }
                    dto.email?.takeIf { it.isNotBlank() }?.let { DetailRow("Email", it) }
                    // This row always shows. It reads "—" both when no vehicle is assigned and
                    // when vehicleById finds no vehicle for the id.
                    val mezzo = dto.primaryVehicleId?.let { vm.vehicleById(it)?.plate ?: "—" } ?: "—"
                    DetailRow("Mezzo assegnato", mezzo)
                    // The birthplace is appended after " · " only when it is not blank. With no
                    // birth date the whole row is hidden, even if a birthplace is set.
                    dto.dateOfBirth?.let { DetailRow("Data di nascita", formatDate(it) + (dto.placeOfBirth?.takeIf { p -> p.isNotBlank() }?.let { p -> " · $p" } ?: "")) }
                    addr(dto.address?.street, dto.address?.zip, dto.address?.city, dto.address?.province)?.let { DetailRow("Indirizzo", it) }
                }
            }
        }
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("Scadenze autista")
                Column {
                    // Called for all five dates even when one is null, so handling a missing date
                    // is left to ExpiryRow.
                    ExpiryRow("Patente", dto.drivingLicenseExpiresAt)
                    ExpiryRow("CQC", dto.cqcExpiresAt)
                    ExpiryRow("ADR", dto.adrExpiresAt)
                    ExpiryRow("Visita medica", dto.medicalExamExpiresAt)
                    ExpiryRow("Carta tachigrafo", dto.tachoCardExpiresAt)
                }
            }
        }
        // The card appears only if some document number is not blank or the ID document has an
        // expiry date. These are the same fields its rows test, so the card is never empty. A
        // document type with no number does not count.
        if (listOf(dto.idDocumentNumber, dto.drivingLicenseNumber, dto.cqcNumber, dto.tachoCardNumber).any { !it.isNullOrBlank() } || dto.idDocumentExpiresAt != null) {
            AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader("Documenti")
                    Column {
                        dto.idDocumentNumber?.takeIf { it.isNotBlank() }?.let {
                            val tipo = dto.idDocumentType?.takeIf { t -> t.isNotBlank() }
                            // Puts the type before the number, such as "T N", and leaves the type
                            // out when it is blank. A type with no number shows nothing.
                            DetailRow("Documento", listOfNotNull(tipo, it).joinToString(" "))
                        }
                        // Unlike the expiry card above, this row is skipped when there is no date.
                        dto.idDocumentExpiresAt?.let { ExpiryRow("Scadenza documento", it) }
                        dto.drivingLicenseNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("Numero patente", it) }
                        dto.cqcNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("Numero CQC", it) }
                        dto.tachoCardNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("Numero carta tachigrafo", it) }
                    }
                }
            }
        }
        // Tests the same four fields as the rows below. isAlsoEmployee is compared to true because
        // it is a nullable Boolean, so both false and null hide it.
        if (!dto.contractType.isNullOrBlank() || dto.hireDate != null || dto.hourlyCost != null || dto.isAlsoEmployee == true) {
            AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader("Rapporto di lavoro")
                    Column {
                        dto.contractType?.takeIf { it.isNotBlank() }?.let { DetailRow("Tipo contratto", it) }
                        dto.hireDate?.let { DetailRow("Data assunzione", formatDate(it)) }
                        dto.hourlyCost?.let { DetailRow("Costo orario", formatEuro(it)) }
                        // Only the positive case gets a row, with its value shown in green.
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
        // The form gets the current dto, not `driver`. Both trailing callbacks end editing, and
        // the last one also closes this screen, dismissing first.
        DriverForm(vm, dto, onCancelEditing, { onCancelEditing() }, { onCancelEditing(); onBack() })
    }
}

@Composable
fun VendorDetailScreen(vendor: VendorDto, vm: AppViewModel, onBack: () -> Unit, editing: Boolean = false, onCancelEditing: () -> Unit = {}) {
    // Collects the vendor list so the screen recomposes when it changes.
    val vendors by vm.vendors.collectAsState()
    // Resta aggiornato con l'elenco (es. dopo modifica) cercandolo per id.
    val v = (vendors as? UiState.Ready)?.data?.firstOrNull { it.id == vendor.id } ?: vendor
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The header uses displayLabel, while the legal name appears as its own row
                    // below when present.
                    Text(v.displayLabel, fontWeight = FontWeight.Bold, color = Brand.ink,
                        fontSize = 20.sp, modifier = Modifier.weight(1f))
                    // isPreferred is nullable, and only true draws the pill.
                    if (v.isPreferred == true) StatusPill("Preferito", Brand.gold)
                }
                HorizontalDivider(color = Brand.line)
                Column {
                    // Unlike the other rows, Tipologia always shows and reads "—" when no type is
                    // set.
                    DetailRow("Tipologia", vendorTypeLabel(v.vendorType))
                    v.legalName?.takeIf { it.isNotBlank() }?.let { DetailRow("Ragione sociale", it) }
                    v.vatNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("P.IVA", it) }
                    v.phone?.takeIf { it.isNotBlank() }?.let { DetailRow("Telefono", it) }
                    v.email?.takeIf { it.isNotBlank() }?.let { DetailRow("Email", it) }
                    v.pec?.takeIf { it.isNotBlank() }?.let { DetailRow("PEC", it) }
                    // isCarrier follows the same rule: only an explicit true adds the row.
                    if (v.isCarrier == true) DetailRow("Vettore (padroncino)", "Sì")
                    addr(v.address?.street, v.address?.zip, v.address?.city, v.address?.province)
                        ?.let { DetailRow("Indirizzo", it) }
                }
            }
        }
        // Like the other screens, the notes card is left out entirely when the notes are null or
        // blank.
        v.notes?.takeIf { it.isNotBlank() }?.let {
            AppCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader("Note"); Text(it, color = Brand.ink, fontSize = 15.sp) } }
        }
        Spacer(Modifier.height(8.dp))
    }

    if (editing) {
        // The form gets v, the latest copy from the list, not vendor. The first two callbacks
        // only end editing. The last one ends editing and then closes this screen too.
        VendorForm(vm, v, onCancelEditing, { onCancelEditing() }, { onCancelEditing(); onBack() })
    }
}
