/*
 * Renders the vehicle and pickup part of the rental form, reading from and writing to caller-owned
 * MutableState holders. Km and fuel inputs are cleaned as they are typed, and a vehicle create
 * request is only signalled through createKind.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDateTime

internal class RentalFormSheetVehicleFields(
    private val vehicleOptions: List<Pair<String, String>>,
    private val vehicleId: MutableState<String>,
    private val canCreateVehicle: Boolean,
    private val kmOut: MutableState<String>,
    private val fuelOutPercent: MutableState<String>,
    private val damagesOut: MutableState<String>,
    private val createKind: MutableState<CreateKind?>,
    private val pickupAt: MutableState<LocalDateTime?>,
) {
    @Composable
    operator fun invoke() {
        // This picker is not clearable, so once a vehicle is picked it can only be swapped. A
        // blank id still shows as no selection.
        EntityPickerField(
            label = "Mezzo *",
            options = vehicleOptions,
            value = vehicleId.value.ifBlank { null },
            onValueChange = { vehicleId.value = it ?: "" },
            onCreate = if (canCreateVehicle) ({ createKind.value = CreateKind.VEHICLE }) else null,
        )

        RentOptionalDateTimeRow(
            label = "Ritiro",
            value = pickupAt.value,
            onChange = { pickupAt.value = it },
        )
        // Only digits are kept, so "12.500" is stored as "12500".
        FormTextField(
            label = "Km uscita",
            value = kmOut.value,
            onValueChange = { kmOut.value = it.filter { ch -> ch.isDigit() } },
            numeric = true,
        )
        // Digits are kept and then cut to three, so "1005" is stored as "100".
        FormTextField(
            label = "Carburante uscita (%)",
            value = fuelOutPercent.value,
            onValueChange = { fuelOutPercent.value = it.filter { ch -> ch.isDigit() }.take(3) },
            numeric = true,
        )
        FormTextField("Danni / note uscita", damagesOut.value, { damagesOut.value = it }, singleLine = false)
    }
}
