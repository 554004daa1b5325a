/*
 * Shows six labelled text fields for a client's legal and tax details, each bound to a
 * MutableState the caller owns, which the field reads for its text and writes on every edit.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ClientFormLegalFields(
    legalName: MutableState<String>,
    displayName: MutableState<String>,
    vatNumber: MutableState<String>,
    taxCode: MutableState<String>,
    sdiCode: MutableState<String>,
    pec: MutableState<String>,
) {
    FormTextField("Ragione sociale *", legalName.value, { legalName.value = it })
    // Only this field passes a fourth argument, a note about differing from the legal name.
    FormTextField(
        "Nome visualizzato",
        displayName.value,
        { displayName.value = it },
        "se diverso dalla ragione sociale",
    )
    FormTextField("Partita IVA", vatNumber.value, { vatNumber.value = it })
    FormTextField("Codice fiscale", taxCode.value, { taxCode.value = it })
    FormTextField("Codice SDI", sdiCode.value, { sdiCode.value = it })
    FormTextField("PEC", pec.value, { pec.value = it })
}
