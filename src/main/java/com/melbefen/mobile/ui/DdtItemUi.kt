/*
 * Holds one editable line item for a Compose form, with each value kept as a String in observable
 * state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DdtItemUi(
    description: String = "",
    quantity: String = "1",
    unit: String = "PZ",
    weight: String = "",
    price: String = "",
    notes: String = "",
) {
    /**
     * The constructor parameters only seed these states, and any later assignment triggers
     * recomposition of whatever reads the property.
     */
    var description by mutableStateOf(description)
    var quantity by mutableStateOf(quantity)
    var unit by mutableStateOf(unit)
    var weight by mutableStateOf(weight)
    var price by mutableStateOf(price)
    var notes by mutableStateOf(notes)
}
