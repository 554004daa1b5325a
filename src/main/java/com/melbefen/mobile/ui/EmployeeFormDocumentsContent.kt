/*
 * Draws the identity-document fields of an employee form. Each field reads a caller-owned
 * MutableState and writes edits straight back into it.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class EmployeeFormDocumentsContent(
    private val docTypeOptions: List<Pair<String, String>>,
    private val idDocumentType: MutableState<String>,
    private val idDocumentNumber: MutableState<String>,
    private val idDocumentExpiresAt: MutableState<LocalDate?>
) {
    @Composable operator fun invoke() {
        // docTypeOptions is passed through unchanged, and the chosen value lands in
        // idDocumentType.
        SelectField("Tipo", docTypeOptions, idDocumentType.value) { idDocumentType.value = it }
        FormTextField("Numero", idDocumentNumber.value, { idDocumentNumber.value = it })
        DateField("Scadenza", idDocumentExpiresAt.value) { idDocumentExpiresAt.value = it }
    }
}
