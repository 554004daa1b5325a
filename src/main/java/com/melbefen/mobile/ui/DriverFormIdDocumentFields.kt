/*
 * Shows identity-document fields bound to states owned by the caller, with each callback writing
 * the new value back into its state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** Documento identità + scadenza. */
@Composable
internal fun DriverFormIdDocumentFields(
    idDocumentTypeState: MutableState<String>,
    idDocumentNumberState: MutableState<String>,
    idDocumentExpiresAtState: MutableState<LocalDate?>,
) {
    FormTextField(
        "Tipo documento",
        idDocumentTypeState.value,
        { idDocumentTypeState.value = it },
        "es. Carta d'identità",
    )
    FormTextField("Numero", idDocumentNumberState.value, { idDocumentNumberState.value = it })
    // The expiry state holds a nullable LocalDate rather than text, so the state itself can be
    // null when no date is set.
    DateField(
        "Scadenza documento",
        idDocumentExpiresAtState.value,
        { idDocumentExpiresAtState.value = it },
    )
}
