package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Trailing fields of the vendor form: carrier and preferred toggles plus the notes field.
 */
class VendorOtherFields(
    private val isCarrier: MutableState<Boolean>,
    private val isPreferred: MutableState<Boolean>,
    private val notes: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Each callback writes straight back into the caller's state, so edits survive this
        // object.
        FormToggleRow("È un vettore (padroncino)", isCarrier.value) { isCarrier.value = it }
        FormToggleRow("Fornitore preferito", isPreferred.value) { isPreferred.value = it }
        // Notes accept multiple lines.
        FormTextField("Note", notes.value, { notes.value = it }, singleLine = false)
    }
}
