package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Campo Note del form dipendente: mostra il testo di [notesState] e lo
 * aggiorna a ogni modifica.
 */
@Composable
internal fun EmployeeFormNotesField(notesState: MutableState<String>) {
    var notes by notesState
    // remember keyed on notesState keeps one lambda across recompositions and rebuilds it only
    // when a different state object is passed.
    val onValueChange = remember(notesState) { { it: String -> notes = it } }
    FormTextField(
        label = "Note", value = notes, onValueChange = onValueChange,
        singleLine = false
    )
}
