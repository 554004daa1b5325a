/*
 * Renders the unit picker, the default-quantity input and the description input. Each field shows
 * and updates its own MutableState, and saveWarehouseCategory reads these raw strings when saving.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun WarehouseCategoryUnitQtyDescriptionFields(
    unitState: MutableState<String>,
    qtyState: MutableState<String>,
    descriptionState: MutableState<String>,
) {
    SelectField("Unità di misura", WAREHOUSE_UNIT_OPTIONS, unitState.value) { unitState.value = it }
    // The quantity stays text here; saveWarehouseCategory converts it with whDouble.
    FormTextField(
        label = "Quantità standard",
        value = qtyState.value,
        onValueChange = { qtyState.value = it },
        placeholder = "—",
        numeric = true,
    )
    FormTextField(
        label = "Descrizione",
        value = descriptionState.value,
        onValueChange = { descriptionState.value = it },
        singleLine = true,
    )
}
