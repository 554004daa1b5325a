/*
 * Renders the refuel notes as a multi-line text field bound to the caller's notes state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Campo note del form rifornimento. */
@Composable
internal inline fun RefuelNotesField(notes: MutableState<String>) {
    FormTextField("Note", notes.value, { notes.value = it }, singleLine = false)
}
