/*
 * Shows contact and address fields bound to MutableState holders owned by the caller. Each field
 * displays its state's current value, and its callback writes the edited text straight back, so
 * the caller reads the input from the same states.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Telefono + email + indirizzo. */
@Composable
internal fun DriverFormContactFields(
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    streetState: MutableState<String>,
    cityState: MutableState<String>,
    provinceState: MutableState<String>,
) {
    FormTextField("Telefono", phoneState.value, { phoneState.value = it })
    FormTextField("Email", emailState.value, { emailState.value = it })
    FormTextField("Indirizzo", streetState.value, { streetState.value = it })
    // City and province share one row with an 8dp gap. Weights 2 to 1 give city two thirds of the
    // remaining width: 300dp left gives 200dp and 100dp.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(2f)) {
            FormTextField("Città", cityState.value, { cityState.value = it })
        }
        Column(Modifier.weight(1f)) {
            FormTextField("Prov.", provinceState.value, { provinceState.value = it })
        }
    }
}
