/*
 * Vehicle picker and date field for a refuel form. A blank vehicle id shows as unselected, and
 * clearing the date resets it to today instead of null.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

@Composable
internal fun RefuelVehicleDateFields(
    vehicleOptions: List<Pair<String, String>>,
    vehicleId: MutableState<String>,
    date: MutableState<LocalDate>,
) {
    EntityPickerField(
        "Mezzo *",
        vehicleOptions,
        vehicleId.value.ifBlank { null },
        { vehicleId.value = it ?: "" },
    )
    DateField(
        "Data",
        date.value,
        { date.value = it ?: LocalDate.now() },
    )
}
