package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Edits go straight into the caller's MutableState objects. This class keeps no state of its own.
 */
internal class EmployeeFormDocumentsContent(
    private val docTypeOptions: List<Pair<String, String>>,
    private val idDocumentType: MutableState<String>,
    private val idDocumentNumber: MutableState<String>,
    private val idDocumentExpiresAt: MutableState<LocalDate?>
) {
    @Composable operator fun invoke() {
        // Reading value during composition makes this content recompose when the state changes.
        val idDocumentTypeValue = idDocumentType.value
        SelectField("Tipo", docTypeOptions, idDocumentTypeValue) { idDocumentType.value = it }
        val idDocumentNumberValue = idDocumentNumber.value
        FormTextField("Numero", idDocumentNumberValue, { idDocumentNumber.value = it })
        val idDocumentExpiresAtValue = idDocumentExpiresAt.value
        DateField("Scadenza", idDocumentExpiresAtValue) { idDocumentExpiresAt.value = it }
    }
}
