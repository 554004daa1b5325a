/*
 * Renders the quantity, unit of measure and minimum stock inputs, each bound directly to a
 * MutableState that the caller owns. Quantity and minimum stock are kept as the raw strings typed,
 * with no parsing here.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WarehouseItemStockFields(
    private val quantity: MutableState<String>,
    private val unit: MutableState<String>,
    private val minQuantity: MutableState<String>,
) {
    @Composable
    fun Content() {
        FormTextField(
            label = "Quantità",
            value = quantity.value,
            onValueChange = { quantity.value = it },
            placeholder = "0",
            numeric = true,
        )
        SelectField(
            label = "Unità di misura",
            options = WAREHOUSE_UNIT_OPTIONS,
            value = unit.value,
            onValueChange = { unit.value = it },
        )
        // An empty minQuantity stays an empty string and is not turned into zero by this code.
        FormTextField(
            label = "Scorta minima",
            value = minQuantity.value,
            onValueChange = { minQuantity.value = it },
            placeholder = "—",
            numeric = true,
        )
    }
}
