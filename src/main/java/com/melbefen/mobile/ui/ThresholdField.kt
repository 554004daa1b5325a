/*
 * Renders the low-stock threshold as a numeric-flagged text field bound to a caller-owned string
 * state, with an explanatory footnote.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ThresholdField(
    private val thresholdState: MutableState<String>,
) {
    @Composable
    fun Content() {
        FormTextField(
            label = "Soglia (litri)",
            value = thresholdState.value,
            onValueChange = { thresholdState.value = it },
            placeholder = "es. 1500",
            numeric = true,
        )
        // The footnote tells the user that a tank below this many litres is flagged as low stock.
        FuelFootnote(
            "Sotto questa soglia la cisterna viene segnalata come scorta bassa.",
        )
    }
}
