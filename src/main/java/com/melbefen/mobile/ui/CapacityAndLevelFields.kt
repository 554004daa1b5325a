/*
 * Renders the capacity and stock inputs of a fuel tank form, writing every keystroke straight into
 * string states owned by the caller. Both fields are numeric-flagged, but no parsing or validation
 * happens here.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.data.FuelTankDto

/**
 * Only the null check on existing is used. A null tank means a new one, and that switches both the
 * stock label and the footnote text.
 */
internal class CapacityAndLevelFields(
    private val capacityState: MutableState<String>,
    private val existing: FuelTankDto?,
    private val currentState: MutableState<String>,
) {
    @Composable
    fun Content() {
        FormTextField(
            label = "Capacità (litri)",
            value = capacityState.value,
            onValueChange = { capacityState.value = it },
            placeholder = "es. 4000",
            numeric = true,
        )
        // A new tank asks for its starting stock, an existing one for its current stock
        FormTextField(
            label = if (existing == null) "Giacenza iniziale (litri)" else "Giacenza attuale (litri)",
            value = currentState.value,
            onValueChange = { currentState.value = it },
            placeholder = "0",
            numeric = true,
        )
        // The footnote says that a new tank's stock is the litres already present at registration.
        // When editing, changing the value sets the current stock as an inventory adjustment.
        FuelFootnote(
            if (existing == null)
                "Litri già presenti al momento della registrazione."
            else
                "Modificando la giacenza fai una rettifica di inventario (imposta il valore corrente).",
        )
    }
}
