/*
 * Renders a read-only vehicle detail panel: a header row with the plate and a status pill, a
 * divider, then a column of labelled rows read from a VehicleDto. The brand/model, type and
 * assigned-driver rows are always shown. Other rows appear only when their field is non-null
 * (strings also non-blank), a label helper returns non-null, or a flag is true.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.ui.theme.Brand

@Composable
internal fun VehicleDetailContent(vehicle: VehicleDto, driverName: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null plate shows a dash, and weight(1f) lets the plate fill the spare width so the
            // pill sits at the right edge.
            Text(
                text = vehicle.plate ?: "—",
                color = Brand.Ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Known statuses get their label, unknown ones are shown as they are
            StatusPill(
                text = VEHICLE_STATUS_LABEL[vehicle.status] ?: vehicle.status ?: "Attivo",
                color = vehicleStatusColor(vehicle.status),
            )
        }
        HorizontalDivider(color = Brand.Line)
        Column {
            // listOfNotNull drops missing parts, so brand null and model "X" gives "X", and both
            // null gives "" which becomes "—".
            val brandModel = listOfNotNull(vehicle.brand, vehicle.model).joinToString(" ")
            DetailRow("Marca / modello", brandModel.ifBlank { "—" })
            DetailRow("Tipologia", vehicleTypeLabel(vehicle.vehicleType))
            vehicle.year?.let { DetailRow("Anno", it.toString()) }
            vehicle.vin?.takeIf { it.isNotBlank() }?.let { DetailRow("Telaio (VIN)", it) }
            vehicleOwnershipLabel(vehicle.ownership)?.let { DetailRow("Proprietà", it) }
            vehicle.ownerName?.takeIf { it.isNotBlank() }?.let { DetailRow("Proprietario", it) }
            vehicleFuelLabel(vehicle.fuelType)?.let { DetailRow("Alimentazione", it) }
            // The %,d pattern groups digits by the default locale, e.g. 125000 becomes "125,000
            // km" or "125.000 km".
            vehicle.currentKm?.let { DetailRow("Chilometri", "%,d km".format(it)) }
            vehicle.capacityKg?.let { DetailRow("Portata", "%,d kg".format(it)) }
            vehicle.grossWeightKg?.let { DetailRow("Peso lordo", "%,d kg".format(it)) }
            vehicle.axles?.let { DetailRow("Assi", it.toString()) }
            vehicle.euroClass?.takeIf { it.isNotBlank() }?.let { DetailRow("Classe Euro", it) }
            vehicle.tireBrand?.takeIf { it.isNotBlank() }?.let { DetailRow("Marca gomme", it) }
            // Comparing with true hides the row for both null and false.
            if (vehicle.atpCertified == true) {
                DetailRow("ATP", "Certificato", valueColor = Brand.Green)
            }
            if (vehicle.adrAuthorized == true) {
                DetailRow("ADR", "Abilitato", valueColor = Brand.Amber)
            }
            // The value is printed as-is with no rounding, e.g. 28.5 gives "28.5 L/100km".
            vehicle.fuelConsumptionL100km?.let { DetailRow("Consumo", "$it L/100km") }
            vehicle.costPerKm?.let { DetailRow("Costo al km", formatEuro(it)) }
            // This row is always the last one, whatever driverName holds.
            DetailRow("Autista assegnato", driverName)
        }
    }
}
