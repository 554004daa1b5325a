/*
 * Renders a full-width row in a lazy list that deletes nothing itself. A tap only sets the
 * caller-owned confirmDeleteVehicle flag to true, and taps are disabled while the shared busy flag
 * is true. Reading busy.value here means the row recomposes whenever busy changes.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

import com.melbefen.mobile.ui.theme.Brand

// Vehicle-screen: bottone "Elimina mezzo" rosso soft; se non busy apre la
// conferma di eliminazione del mezzo.
@Composable
fun LazyItemScope.VehicleDeleteItem(
    busy: MutableState<Boolean>,
    confirmDeleteVehicle: MutableState<Boolean>,
) {
    // Clip comes before background so the 8%-alpha red tint stays inside the 12dp rounded corners.
    // Enabled is re-evaluated from busy on each recomposition.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.red.copy(alpha = 0.08f))
        .clickableText(enabled = !busy.value) { confirmDeleteVehicle.value = true }.padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // The null content description marks the icon as decorative, since the label beside it
        // carries the meaning.
        Icon(Icons.Filled.Delete, null, Modifier.size(17.dp), tint = Brand.red)
        // Leaves a 6dp gap between the icon and the label.
        Spacer(Modifier.width(6.dp))
        Text("Elimina mezzo", color = Brand.red, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
