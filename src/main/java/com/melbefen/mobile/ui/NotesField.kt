/*
 * Renders a multi-line notes input bound to a caller-owned string state, with no placeholder and
 * no numeric flag.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NotesField(
    private val notesState: MutableState<String>,
) {
    @Composable
    fun Content() {
        FormTextField(
            label = "Note",
            value = notesState.value,
            onValueChange = { notesState.value = it },
            singleLine = false,
        )
    }
}
