/*
 * Binds a multi-line text field two-way to a caller-owned string state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CashMovementNotesField(
    notesState: MutableState<String>,
) {
    // Each edit overwrites the shared state directly, so the caller always holds the current text.
    FormTextField(label = "Note interne", value = notesState.value, onValueChange = { value -> notesState.value = value }, singleLine = false)
}
