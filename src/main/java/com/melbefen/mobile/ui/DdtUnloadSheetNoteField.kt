/*
 * Renders a note text field bound to a shared string state, writing each edit straight back into
 * that state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DdtUnloadSheetNoteField(
    private val noteState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        FormTextField("Nota", noteState.value, { noteState.value = it }, "Es. consegnato al magazzino, ricevuto da…", false)
    }
}
