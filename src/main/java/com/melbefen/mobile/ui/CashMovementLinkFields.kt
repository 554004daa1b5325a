/*
 * Renders the links part of the cash movement form as three fields bound to state holders owned by
 * the caller, so every edit writes straight into the sheet's form state. The client and vehicle
 * pickers convert between the stored String ids and the nullable selection the picker expects. The
 * expense kind goes through a plain select.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Related-entity section: client and vehicle pickers plus the vehicle expense kind. All three
 * fields are always shown.
 */
@Composable
internal fun CashMovementLinkFields(
    clientOptions: List<Pair<String, String>>,
    relatedClientIdState: MutableState<String>,
    vehicleOptions: List<Pair<String, String>>,
    relatedVehicleIdState: MutableState<String>,
    vehicleExpenseKindState: MutableState<String>,
) {
    // Blank ids display as no selection, and the picker allows clearing.
    // A cleared picker stores "", never null, so the state stays a non-null String.
    EntityPickerField(label = "Cliente", options = clientOptions, value = relatedClientIdState.value.ifBlank { null }, onValueChange = { id -> relatedClientIdState.value = id.orEmpty() }, clearable = true)
    // Same rule as the client picker: blank shows as empty, and clearing writes "".
    EntityPickerField(label = "Mezzo", options = vehicleOptions, value = relatedVehicleIdState.value.ifBlank { null }, onValueChange = { id -> relatedVehicleIdState.value = id.orEmpty() }, clearable = true)
    // Unlike the pickers, the expense kind is passed and stored as it is, so an empty string
    // reaches SelectField as the value rather than null.
    SelectField(label = "Tipo spesa mezzo", options = VEHICLE_EXPENSE_KIND_OPTIONS, value = vehicleExpenseKindState.value, onValueChange = { vehicleExpenseKindState.value = it })
}
