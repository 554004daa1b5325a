/*
 * Renders an editable list of DDT item rows in Compose, each row bound to one mutable DdtItemUi in
 * a SnapshotStateList. Field edits write straight into that item's properties, while the add and
 * remove controls change the list itself. Recomposition then redraws the rows from the list. An
 * empty list shows a hint, and the add row below always appends a fresh item.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand

/**
 * Righe articolo del DDT (descrizione, Q.tà, U.M., peso, prezzo, note + aggiungi/rimuovi).
 */
@Composable
internal fun DdtItemsContent(items: SnapshotStateList<DdtItemUi>) {
    // The add row is still drawn after this hint, so the user can create the first item from an
    // empty list.
    if (items.isEmpty()) {
        Text("Nessuna riga. Aggiungi il primo articolo.", color = Brand.subtle, fontSize = 13.sp)
    }
    items.forEachIndexed { i, ui ->
        if (i > 0) HorizontalDivider(Modifier.padding(vertical = 10.dp), color = Brand.line)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With singleLine false, long descriptions wrap instead of scrolling sideways.
            Box(Modifier.weight(1f)) { FormTextField("Descrizione articolo", ui.description, onValueChange = { ui.description = it }, singleLine = false) }
            // L'ultima riga rimasta non si può rimuovere
            if (items.size > 1) {
                // Because the button appears only when more than one row exists, the list cannot
                // be emptied from here. It can only start empty if the caller passes an empty
                // list.
                IconButton(onClick = { items.removeAt(i) }) {
                    Icon(Icons.Filled.RemoveCircle, contentDescription = "Rimuovi", tint = Brand.danger)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { FormTextField("Q.tà", ui.quantity, onValueChange = { ui.quantity = it }, numeric = true) }
            // The choice comes from DDT_UNIT_OPTS and is written back to the item through the
            // trailing lambda.
            Box(Modifier.weight(1f)) { SelectField("U.M.", DDT_UNIT_OPTS, ui.unit) { ui.unit = it } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { FormTextField("Peso (kg)", ui.weight, onValueChange = { ui.weight = it }, numeric = true) }
            Box(Modifier.weight(1f)) { FormTextField("Prezzo (€)", ui.price, onValueChange = { ui.price = it }, numeric = true) }
        }
        // The lambda is passed by position as the onValueChange handler.
        FormTextField("Note riga (facoltative)", ui.notes, { ui.notes = it })
    }
    // The whole row is the tap target, and each tap appends a DdtItemUi() built with its defaults.
    Row(
        modifier = Modifier.clickableText { items.add(DdtItemUi()) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is set because the text next to the icon already names the
        // action.
        Icon(Icons.Filled.AddCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = Brand.navy)
        Spacer(Modifier.width(8.dp))
        Text("Aggiungi riga", color = Brand.navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
