/*
 * Renders the "Altro" menu as a LazyColumn of sections, each a MenuSection built from a title, a
 * subtitle and a list of composable rows. Each MoreRow only forwards its click to the navigation
 * callback it was given, so the screen keeps no navigation state of its own. It reads two
 * view-model flows. The biometric setting goes to the security section, and the active workspace
 * name becomes the subtitle of the last section.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CarRental
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EuroSymbol
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.ImportExport
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.ui.theme.Brand

/** Altro: il menu di tutte le sezioni, la sicurezza e il cambio azienda, nell'ordine dei parametri. */
@Composable
fun MoreScreen(
    vm: AppViewModel,
    onTrips: () -> Unit,
    onVehicles: () -> Unit,
    onExpirations: () -> Unit,
    onClients: () -> Unit,
    onDrivers: () -> Unit,
    onVendors: () -> Unit,
    onEmployees: () -> Unit,
    onDdt: () -> Unit,
    onMandati: () -> Unit,
    onCash: () -> Unit,
    onBancali: () -> Unit,
    onCarburante: () -> Unit,
    onMagazzino: () -> Unit,
    onAccise: () -> Unit,
    onFatture: () -> Unit,
    onNoleggi: () -> Unit,
    onGeo: () -> Unit,
    onTachigrafo: () -> Unit,
    onPosta: () -> Unit,
    onImportExport: () -> Unit,
    onSettings: () -> Unit,
    onSwitchWorkspace: () -> Unit,
) {
    // The State object is passed on as a whole, not its current value, so
    // MoreScreenSecuritySection reads the value itself.
    val biometric = vm.biometricEnabled.collectAsState()
    val workspace = vm.activeWorkspaceName.collectAsState().value
    LazyColumn(
        Modifier.fillMaxSize().background(Brand.background),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Each section is its own lazy item, so the sections are laid out one by one as the user
        // scrolls.
        item {
            // The explicit element type makes these lambdas composable; without it Kotlin would
            // infer plain () -> Unit, and the MoreRow calls inside them would not compile.
            MenuSection("Operatività", "Viaggi, flotta e scadenze.", listOf<@Composable () -> Unit>(
                { MoreRow(Icons.Filled.LocationOn, "Viaggi", onTrips) },
                { MoreRow(Icons.Filled.LocalShipping, "Mezzi", onVehicles) },
                { MoreRow(Icons.Filled.Event, "Scadenze", onExpirations) },
            ))
        }
        item {
            MenuSection("Anagrafiche", "Clienti, autisti, fornitori e personale.", listOf<@Composable () -> Unit>(
                { MoreRow(Icons.Filled.Business, "Clienti", onClients) },
                { MoreRow(Icons.Filled.Person, "Autisti", onDrivers) },
                { MoreRow(Icons.Filled.Storefront, "Fornitori", onVendors) },
                { MoreRow(Icons.Filled.Groups, "Dipendenti", onEmployees) },
            ))
        }
        item {
            // This is the largest section, with nine rows, and their order here is the order shown
            // on screen.
            MenuSection("Documenti e amministrazione", "Trasporto, cassa, magazzino e fatture.", listOf<@Composable () -> Unit>(
                { MoreRow(Icons.Filled.Description, "DDT", onDdt) },
                { MoreRow(Icons.Filled.Gavel, "Mandati", onMandati) },
                { MoreRow(Icons.Filled.EuroSymbol, "Cassa", onCash) },
                { MoreRow(Icons.Filled.ViewInAr, "Bancali", onBancali) },
                { MoreRow(Icons.Filled.LocalGasStation, "Carburante", onCarburante) },
                { MoreRow(Icons.Filled.Warehouse, "Magazzino", onMagazzino) },
                { MoreRow(Icons.Filled.AccountBalance, "Accise", onAccise) },
                { MoreRow(Icons.AutoMirrored.Filled.ReceiptLong, "Fatture", onFatture) },
                { MoreRow(Icons.Filled.CarRental, "Noleggi", onNoleggi) },
            ))
        }
        item {
            MenuSection("Strumenti", "Mappa, tachigrafo, posta e dati.", listOf<@Composable () -> Unit>(
                { MoreRow(Icons.Filled.Map, "Geolocalizzazione", onGeo) },
                { MoreRow(Icons.Filled.Speed, "Tachigrafo", onTachigrafo) },
                { MoreRow(Icons.Filled.Email, "Posta", onPosta) },
                { MoreRow(Icons.Filled.ImportExport, "Importa / Esporta", onImportExport) },
                { MoreRow(Icons.Filled.Settings, "Impostazioni", onSettings) },
            ))
        }
        // The security section sits between the tools and the workspace switch, and it receives
        // the whole view model.
        item { MoreScreenSecuritySection(vm, biometric) }
        item {
            // A null workspace name leaves the subtitle empty.
            MenuSection("Azienda", workspace ?: "", listOf<@Composable () -> Unit>(
                { MoreRow(Icons.Filled.SwapHoriz, "Cambia azienda", onSwitchWorkspace) },
            ))
        }
    }
}

@Composable
private fun MoreRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickableText(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, because the label next to it already names the row.
        Icon(icon, null, Modifier.size(22.dp), tint = Brand.navy)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the label fill the free width, which pushes the chevron to the end of
        // the row.
        Text(label, Modifier.weight(1f), color = Brand.ink, fontSize = 16.sp)
        Icon(Icons.Filled.ChevronRight, null, tint = Brand.subtle)
    }
}
