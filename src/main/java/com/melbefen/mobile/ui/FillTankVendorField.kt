/*
 * Binds a clearable vendor picker to the caller's vendor id state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Selettore del fornitore del gasolio. */
@Composable
internal fun FillTankVendorField(
    vendorOptions: List<Pair<String, String>>,
    vendorId: MutableState<String>,
) {
    // A blank id shows as no selection, and a null choice is stored back as an empty string.
    EntityPickerField(
        label = "Fornitore",
        options = vendorOptions,
        value = vendorId.value.takeIf { it.isNotBlank() },
        onValueChange = { vendorId.value = it.orEmpty() },
        clearable = true,
    )
}
