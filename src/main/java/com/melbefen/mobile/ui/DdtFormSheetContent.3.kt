package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each edit writes straight into the caller's MutableState, so the caller owns the values and
 * reads them when the form is submitted.
 */
@Composable
internal fun DdtFormSheetContent(
    destinationName: MutableState<String>,
    destinationStreet: MutableState<String>,
    destinationZip: MutableState<String>,
    destinationCity: MutableState<String>,
    destinationProvince: MutableState<String>,
) {
    FormTextField(
        label = "Denominazione",
        value = destinationName.value,
        onValueChange = { destinationName.value = it },
    )
    FormTextField(
        label = "Indirizzo",
        value = destinationStreet.value,
        onValueChange = { destinationStreet.value = it },
    )
    // Weights split the row 1:2:1, so the city takes half the width and the postcode and province
    // take a quarter each.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.weight(1f)) {
            FormTextField(
                label = "CAP",
                value = destinationZip.value,
                onValueChange = { destinationZip.value = it },
            )
        }
        Box(modifier = Modifier.weight(2f)) {
            FormTextField(
                label = "Città",
                value = destinationCity.value,
                onValueChange = { destinationCity.value = it },
            )
        }
        // Longer input is cut, not rejected: pasting "ABC" stores "AB", with case left unchanged.
        Box(modifier = Modifier.weight(1f)) {
            // Province codes are at most two characters
            FormTextField(
                label = "Prov.",
                value = destinationProvince.value,
                onValueChange = { destinationProvince.value = it.take(2) },
            )
        }
    }
}
