/*
 * Renders the input fields of a pallet-movement form; each field shows a caller-owned MutableState
 * and writes edits straight back to it.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * The kind state is only read here, to gate quantity; no field edits it.
 */
@Composable
fun PalMovementFormSheetContent(
    qtyState: MutableState<String>,
    palletTypeState: MutableState<String>,
    noteState: MutableState<String>,
    kindState: MutableState<String>,
    dateState: MutableState<LocalDate>
) {
    // Quantity cannot be edited for "rettifica" movements
    FormTextField(
        "Quantit\u00e0",
        qtyState.value,
        { qtyState.value = it },
        "0",
        enabled = kindState.value != "rettifica"
    )
    // Choices come only from PALLET_TYPE_OPTIONS.
    SelectField(
        "Tipo bancale",
        PALLET_TYPE_OPTIONS,
        palletTypeState.value,
        { palletTypeState.value = it }
    )
    // A cleared date never stores null: it resets to today.
    DateField(
        "Data",
        dateState.value,
        { dateState.value = it ?: LocalDate.now() }
    )
    FormTextField(
        "Note (facoltative)",
        noteState.value,
        { noteState.value = it },
        "",
        false
    )
}
