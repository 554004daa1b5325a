/*
 * Renders the fiscal-identity fields of the vendor form. Each field is bound to a caller-owned
 * MutableState, so edits write straight back into that state, which the save routine later reads.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Sezione anagrafica (identità fiscale). */
@Composable
fun VendorFormFields(
    name: MutableState<String>,
    vendorType: MutableState<String>,
    legalName: MutableState<String>,
    vatNumber: MutableState<String>,
    taxCode: MutableState<String>,
) {
    FormTextField("Nome *", name.value, { name.value = it })
    // The choice is limited to the entries of VENDOR_TYPES.
    SelectField(
        "Tipo fornitore",
        VENDOR_TYPES,
        vendorType.value,
        { vendorType.value = it },
    )
    FormTextField("Ragione sociale", legalName.value, { legalName.value = it })
    FormTextField(
        "Partita IVA", vatNumber.value, { vatNumber.value = it },
        "verrà validata (P.IVA italiana)",
    )
    FormTextField("Codice fiscale", taxCode.value, { taxCode.value = it })
}
