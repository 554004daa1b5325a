/*
 * Renders a client form's address as a street field above one row of postal code, city and
 * province fields. Each field writes into a caller-owned MutableState, so the caller keeps the
 * values and recomposes on edits.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ClientFormAddressRow(
    private val street: MutableState<String>,
    private val zip: MutableState<String>,
    private val city: MutableState<String>,
    private val province: MutableState<String>,
) {
    /**
     * Emits two siblings with no container, so the caller's parent layout (e.g. a Column) decides
     * how the street field and the row stack.
     */
    @Composable
    fun Indirizzo() {
        FormTextField("Indirizzo", street.value, { street.value = it })
        // After the two 8dp gaps, weights 1:2:1 give city half the remaining width and the other
        // two a quarter each.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                FormTextField("CAP", zip.value, { zip.value = it })
            }
            Column(Modifier.weight(2f)) {
                FormTextField("Città", city.value, { city.value = it })
            }
            Column(Modifier.weight(1f)) {
                FormTextField("Prov.", province.value, { province.value = it })
            }
        }
    }
}
