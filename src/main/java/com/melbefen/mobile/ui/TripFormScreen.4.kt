package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.data.WaypointDto
import com.melbefen.mobile.ui.theme.Brand

/**
 * Applica l'id di un'entità appena creata al campo giusto del viaggio.
 * Un autista va nel primo posto se è vuoto, altrimenti nel secondo.
 */
private fun applyPickedId(
    kind: CreateKind,
    newId: String,
    vehicleList: List<VehicleDto>,
    clientId: MutableState<String?>,
    vehicleId: MutableState<String?>,
    driver1Id: MutableState<String?>,
    trailerId: MutableState<String?>,
    driver2Id: MutableState<String?>,
    subVendorId: MutableState<String?>,
    createKind: MutableState<CreateKind?>,
) {
    when (kind) {
        CreateKind.CLIENT -> clientId.value = newId
        // Unlike the other kinds, this passes the vehicle list and driver1's state along, so
        // picking a vehicle can also change the first driver.
        CreateKind.VEHICLE -> onVehiclePicked(vehicleList, vehicleId, driver1Id, newId)
        CreateKind.TRAILER -> trailerId.value = newId
        // Only the first slot is checked, so once driver1 is set every further new driver replaces
        // driver2, even if driver2 already holds one.
        CreateKind.DRIVER -> if (driver1Id.value == null) driver1Id.value = newId else driver2Id.value = newId
        CreateKind.VENDOR -> subVendorId.value = newId
    }
    // Runs after every branch, so the creation flow always ends here, whatever kind was created.
    createKind.value = null
}

/** Converte una bozza in waypoint; gli altri campi restano ai valori di default. */
private fun DraftWaypoint.toWaypointDto(sequence: Int) = WaypointDto(
    id = "draft-$sequence",
    sequence,
    waypointType,
    label,
    address,
    lat,
    lng,
)

/** Riga di una tappa in bozza: etichetta, indirizzo, avviso se manca la posizione e pulsanti per spostarla, modificarla o eliminarla. */
@Composable
private fun DraftWaypointRow(i: Int, wp: DraftWaypoint, onEdit: () -> Unit, onDelete: () -> Unit, onUp: () -> Unit, onDown: () -> Unit) {
    val c = waypointColor(wp.waypointType)
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Brand.background),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The number is shown exactly as passed; the caller chooses whether it starts at 0 or
            // 1.
            Text("$i.", fontWeight = FontWeight.Bold, color = c, modifier = Modifier.padding(end = 8.dp))
            Column(Modifier.weight(1f)) {
                // A blank label falls back to "Tappa" so the row never shows an empty title.
                Text(wp.label.ifBlank { "Tappa" }, color = Brand.ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                // The address line appears only when the address is non-null and not blank.
                wp.address?.takeIf { it.isNotBlank() }?.let { Text(it, color = Brand.subtle, fontSize = 12.sp) }
                // Only lat is tested; a waypoint with lat set but lng null gets no warning.
                if (wp.lat == null) Text("senza posizione sulla mappa", color = Brand.amber, fontSize = 11.sp)
            }
            IconButton(onClick = onUp, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.KeyboardArrowUp, null, tint = Brand.subtle) }
            IconButton(onClick = onDown, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.KeyboardArrowDown, null, tint = Brand.subtle) }
            IconButton(onClick = onEdit, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.Edit, null, tint = Brand.accent) }
            IconButton(onClick = onDelete, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.Delete, null, tint = Brand.red) }
        }
    }
}
