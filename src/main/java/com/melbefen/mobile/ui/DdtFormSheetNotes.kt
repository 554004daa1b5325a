/*
 * Shows a multi-line text field labelled "Note" that reads from and writes back to the caller's
 * notes state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun DdtFormSheetNotes(notes: MutableState<String>) {
    FormTextField("Note", notes.value, { notes.value = it }, singleLine = false)
}
