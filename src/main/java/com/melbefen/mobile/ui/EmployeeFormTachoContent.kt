package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class EmployeeFormTachoContent(
    private val tachoCardNumber: MutableState<String>,
    private val medicalExamExpiresAt: MutableState<LocalDate?>,
    private val tachoCardExpiresAt: MutableState<LocalDate?>
) {
    @Composable operator fun invoke() {
        // The medical exam date is drawn first, ahead of the tacho card fields, even though the
        // constructor lists tachoCardNumber first.
        val medicalExamExpiresAtValue = medicalExamExpiresAt.value
        DateField("Prossima scadenza visita", medicalExamExpiresAtValue) { medicalExamExpiresAt.value = it }
        val tachoCardNumberValue = tachoCardNumber.value
        FormTextField("Numero carta tachigrafica", tachoCardNumberValue, { tachoCardNumber.value = it })
        val tachoCardExpiresAtValue = tachoCardExpiresAt.value
        // Null leaves the card expiry unset.
        DateField("Scadenza carta tachigrafica", tachoCardExpiresAtValue) { tachoCardExpiresAt.value = it }
    }
}
