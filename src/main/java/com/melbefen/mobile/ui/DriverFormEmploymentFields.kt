package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Each field reads and writes its own state cell directly, so this class keeps no copy of the
 * values.
 */
internal class DriverFormEmploymentFields(
    private val contractType: MutableState<String>,
    private val hourlyCost: MutableState<String>,
    private val status: MutableState<String>,
    private val isAlsoEmployee: MutableState<Boolean>,
    private val notes: MutableState<String>,
    private val hireDate: MutableState<LocalDate?>
) {
    @Composable
    operator fun invoke() {
        FormTextField("Tipo contratto", contractType.value, { contractType.value = it })
        DateField("Data assunzione", hireDate.value, { hireDate.value = it ?: hireDate.value })
        // Cost stays as the typed text, and nothing here parses it into a number.
        FormTextField("Costo orario (€)", hourlyCost.value, { hourlyCost.value = it }, numeric = true)
        // In each pair, the first item is the stored status key and the second is the label shown.
        // status holds the key.
        val statusOptions = listOf(
            "active" to "Attivo",
            "sick_leave" to "Malattia",
            "vacation" to "Ferie",
            "terminated" to "Cessato",
            "inactive" to "Inattivo"
        )
        SelectField("Stato", statusOptions, status.value, { status.value = it })
        FormToggleRow("È anche dipendente", isAlsoEmployee.value, { isAlsoEmployee.value = it })
        FormTextField("Note", notes.value, { notes.value = it }, singleLine = false)
    }
}
