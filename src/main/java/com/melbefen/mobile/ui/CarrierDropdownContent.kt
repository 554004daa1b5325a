/*
 * Renders the items of a carrier filter dropdown: a reset item, then one item per carrier. Each
 * item writes the shared filter state and closes the menu through the open flag.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.melbefen.mobile.data.VendorDto

internal class CarrierDropdownContent(
    private val carrierFilter: MutableState<String?>,
    private val carriersInTrips: List<VendorDto>,
    private val open: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // A null filter means no carrier is selected, so "Tutti" clears it.
        DropdownMenuItem(text = { Text("Tutti") }, onClick = {
            carrierFilter.value = null; open.value = false
        })
        for (c in carriersInTrips) DropdownMenuItem(
            text = { Text(c.displayLabel) },
            onClick = {
                carrierFilter.value = c.id
                open.value = false
            },
            leadingIcon = if (carrierFilter.value == c.id) { { Text("✓") } } else null,
        )
    }
}
