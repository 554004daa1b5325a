/*
 * Renders the movement form's type, counterparty and destination fields from caller-owned
 * MutableState values. It writes only kind and picking, where a tap records "origin" or "dest",
 * and never sets cname, ctype or toName itself.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand

@Composable
internal fun PalMovementFormFields(
    isEdit: Boolean,
    kindOptions: List<Pair<String, String>>,
    kind: MutableState<String>,
    isTransfer: Boolean,
    cname: MutableState<String>,
    picking: MutableState<String>,
    ctype: MutableState<String>,
    toName: MutableState<String>,
) {
    // When editing, the type is shown as a disabled field with its label, so it cannot be changed
    // here.
    if (isEdit) {
        FieldBox("Tipo movimento", palKindLabel(kind.value), "", {}, enabled = false)
    } else {
        SelectField(
            "Tipo movimento",
            kindOptions,
            kind.value,
        ) { v -> kind.value = v }
    }
    // Blank names are passed as null rather than an empty string.
    FieldBox(
        if (isTransfer) "Origine" else "Controparte",
        cname.value.ifBlank { null },
        "Seleziona",
        { picking.value = "origin" },
    )
    // Any ctype other than "vendor", blank included, is captioned Cliente.
    if (cname.value.isNotBlank()) Text(if (ctype.value == "vendor") "Fornitore" else "Cliente", modifier = Modifier.fillMaxWidth(), color = Brand.subtle, fontSize = 12.sp, textAlign = TextAlign.End)
    // Only transfers get a destination field.
    if (isTransfer) {
        FieldBox(
            "Destinazione",
            toName.value.ifBlank { null },
            "Seleziona",
            { picking.value = "dest" },
        )
    }
}
