package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.melbefen.mobile.data.PalletMovementDto
import com.melbefen.mobile.ui.theme.Brand

// Voci del menu ⋮ della card movimento: "Modifica" solo per i tipi modificabili, poi "Elimina".
// Ogni voce chiude il menu prima di eseguire l'azione.
internal class PalMovementCardMenu(
    private val m: PalletMovementDto,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Movements for which isEditableKind is false get only "Elimina".
        if (isEditableKind(m)) DropdownMenuItem(text = { Text("Modifica") },
            onClick = { menuOpen.value = false; onEdit() })
        // "Elimina" is always offered. Like "Modifica", it sets menuOpen to false before running
        // its callback.
        DropdownMenuItem(text = { Text("Elimina", color = Brand.destructive) },
            onClick = { menuOpen.value = false; onDelete() })
    }
}
