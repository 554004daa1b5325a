/*
 * Renders an address form: a full-width street field above a single row that holds the postal
 * code, city and province fields. Each field shows and writes its own MutableState, which the
 * caller owns, so every edit goes straight back into shared state.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AddressRowContent(
    private val street: MutableState<String>,
    private val zip: MutableState<String>,
    private val city: MutableState<String>,
    private val province: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        FormTextField(
            label = "Indirizzo",
            value = street.value,
            onValueChange = { street.value = it },
            placeholder = "es. Via Roma 12",
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Of the row's width left after the 8 dp gaps, weights 0.8, 1.4 and 0.7 (total 2.9)
            // give the city field about 48%.
            Box(modifier = Modifier.weight(0.8f)) {
                FormTextField(
                    label = "CAP",
                    value = zip.value,
                    onValueChange = { zip.value = it },
                    placeholder = "50100",
                )
            }
            Box(modifier = Modifier.weight(1.4f)) {
                FormTextField(
                    label = "Città",
                    value = city.value,
                    onValueChange = { city.value = it },
                    placeholder = "es. Firenze",
                )
            }
            Box(modifier = Modifier.weight(0.7f)) {
                FormTextField(
                    label = "Prov.",
                    value = province.value,
                    // Province code: uppercase, at most two characters
                    onValueChange = { province.value = it.uppercase().take(2) },
                    placeholder = "FI",
                )
            }
        }
    }
}
