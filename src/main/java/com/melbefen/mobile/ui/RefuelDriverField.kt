/*
 * Driver picker for a refuel form: a blank id shows as no selection, and clearing the pick stores
 * an empty string.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RefuelDriverField(
    driverOptions: List<Pair<String, String>>,
    driverId: MutableState<String>,
) {
    EntityPickerField(
        "Autista",
        driverOptions,
        driverId.value.ifBlank { null },
        { driverId.value = it ?: "" },
        true,
    )
}
