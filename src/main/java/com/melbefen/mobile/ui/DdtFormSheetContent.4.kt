package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.ui.theme.Brand

/**
 * All state is owned by the caller.
 */
@Composable
fun DdtFormSheetContent(
    vendorOptions: List<Pair<String, String>>,
    carrierVendorId: MutableState<String>,
    vendorsState: State<UiState<List<VendorDto>>>,
    carrierName: MutableState<String>,
    carrierVat: MutableState<String>,
    carrierStreet: MutableState<String>,
    carrierZip: MutableState<String>,
    carrierCity: MutableState<String>,
    carrierProvince: MutableState<String>,
) {
    // Only the name and VAT states are passed on selection, so street, CAP, city and province are
    // never changed by picking a vendor and keep whatever was typed.
    EntityPickerField(
        label = "Da fornitore",
        options = vendorOptions,
        value = carrierVendorId.value,
        onValueChange = { applyCarrierVendor(carrierVendorId, vendorsState, carrierName, carrierVat, it) },
    )
    // Typing here overwrites a picker-filled value without clearing carrierVendorId, so the
    // selection can stay set after manual edits.
    FormTextField("Denominazione", carrierName.value, { carrierName.value = it })
    FormTextField("Partita IVA", carrierVat.value, { carrierVat.value = it })
    FormTextField("Indirizzo", carrierStreet.value, { carrierStreet.value = it })
    // Weights 1:2:1 give the city half of the row width, with CAP and province a quarter each,
    // less the 8dp gaps.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) { FormTextField("CAP", carrierZip.value, { carrierZip.value = it }) }
        Box(Modifier.weight(2f)) { FormTextField("Città", carrierCity.value, { carrierCity.value = it }) }
        // Province input is limited to two characters
        Box(Modifier.weight(1f)) { FormTextField("Prov.", carrierProvince.value, { carrierProvince.value = it.take(2) }) }
    }
    // Keep this hint in step with the fields the picker fills.
    Text(
        "Il vettore selezionato compila denominazione e P.IVA.",
        color = Brand.subtle,
        fontSize = 11.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}
