package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Each field reads and writes its own state cell directly, so this class keeps no copy of the
 * values.
 */
internal class EntityCreateDialogsDriverForm3Lambda7(
    private val contractTypeDelegate: MutableState<String>,
    private val hourlyCostDelegate: MutableState<String>,
    private val statusDelegate: MutableState<String>,
    private val isAlsoEmployeeDelegate: MutableState<Boolean>,
    private val notesDelegate: MutableState<String>,
    private val hireDateDelegate: MutableState<LocalDate?>
) {
    @Composable
    operator fun invoke() {
        FormTextField("Tipo contratto", contractTypeDelegate.value, { contractTypeDelegate.value = it })
        DateField("Data assunzione", hireDateDelegate.value, { hireDateDelegate.value = it ?: hireDateDelegate.value })
        // Cost stays as the typed text, and nothing here parses it into a number.
        FormTextField("Costo orario (€)", hourlyCostDelegate.value, { hourlyCostDelegate.value = it }, numeric = true)
        // In each pair, the first item is the stored status key and the second is the label shown.
        // statusDelegate holds the key.
        val statusOptions = listOf(
            "active" to "Attivo",
            "sick_leave" to "Malattia",
            "vacation" to "Ferie",
            "terminated" to "Cessato",
            "inactive" to "Inattivo"
        )
        SelectField("Stato", statusOptions, statusDelegate.value, { statusDelegate.value = it })
        FormToggleRow("È anche dipendente", isAlsoEmployeeDelegate.value, { isAlsoEmployeeDelegate.value = it })
        FormTextField("Note", notesDelegate.value, { notesDelegate.value = it }, singleLine = false)
    }
}
