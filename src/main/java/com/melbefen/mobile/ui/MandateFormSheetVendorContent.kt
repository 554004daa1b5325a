/*
 * Shows a clearable vendor picker bound to caller-owned vendorId state, then a note that the
 * principal's tax data comes from company settings.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

import kotlin.Pair

@Composable
fun MandateFormSheetVendorContent(
    vendorOptions: List<Pair<String, String>>,
    vendorId: MutableState<String>,
    canCreateVendor: Boolean,
    createKind: MutableState<CreateKind?>,
) {
    // As with the client picker, blank becomes null and a null pick becomes "". Only this picker
    // passes clearable = true, so a chosen vendor can be removed again.
    EntityPickerField(
        label = "Fornitore",
        options = vendorOptions,
        value = vendorId.value.ifBlank { null },
        onValueChange = { vendorId.value = it ?: "" },
        clearable = true,
        onCreate = if (canCreateVendor) {
            { createKind.value = CreateKind.VENDOR }
        } else {
            // Without canCreateVendor the create action is withheld; with it, create sets
            // createKind to VENDOR.
            null
        },
    )

    Text(
        text = "Il committente sei tu: i dati fiscali vengono dalle impostazioni dell'azienda.",
        fontSize = 12.sp,
        color = Brand.subtle,
        modifier = Modifier.padding(top = 4.dp),
    )
}
