/*
 * Multi-line notes field; each edit is written straight into the caller's shared state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Note libere del rifornimento. */
@Composable
internal fun FillTankNotesField(notes: MutableState<String>) {
    FormTextField("Note", notes.value, { notes.value = it }, singleLine = false)
}
