/*
 * Draws the address block of an employee form: a street field, then a row with postal code, city
 * and province. Each field shows its MutableState and writes every edit back, so the caller owns
 * the values and sees changes on recomposition.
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

@Composable
private fun EmployeeFormAddressContent(street: MutableState<String>,zip: MutableState<String>,city: MutableState<String>,province: MutableState<String>) {
    FormTextField(label = "Indirizzo", value = street.value, onValueChange = { street.value = it })
    // Weights 1:2:1 give the city half the width left after the two 8 dp gaps, and the other two
    // fields a quarter each.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f)) { FormTextField(label = "CAP", value = zip.value, onValueChange = { zip.value = it }) }
        Column(modifier = Modifier.weight(2f)) { FormTextField(label = "Città", value = city.value, onValueChange = { city.value = it }) }
        Column(modifier = Modifier.weight(1f)) { FormTextField(label = "Prov.", value = province.value, onValueChange = { province.value = it }) }
    }
}
