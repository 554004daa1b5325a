/*
 * Renders the name and fuel type inputs, binding each directly to a caller-owned string state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NameAndFuelTypeFields(
    private val nameState: MutableState<String>,
    private val fuelTypeState: MutableState<String>,
) {
    @Composable
    fun Content() {
        FormTextField(
            label = "Nome *",
            value = nameState.value,
            onValueChange = { nameState.value = it },
            placeholder = "es. Cisterna sede",
        )
        // The fuel type is chosen from the fixed FUEL_TYPE_OPTIONS list rather than typed, and the
        // selection is written into fuelTypeState.
        SelectField(
            label = "Carburante",
            options = FUEL_TYPE_OPTIONS,
            value = fuelTypeState.value,
            onValueChange = { fuelTypeState.value = it },
        )
    }
}
