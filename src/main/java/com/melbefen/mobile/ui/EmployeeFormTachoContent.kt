/*
 * Draws the medical-exam expiry and tachograph-card fields of an employee form, writing each edit
 * back into the caller-owned MutableState it reads.
 */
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
        // The medical-exam date is shown first, although the constructor lists the tachograph card
        // number first.
        DateField("Prossima scadenza visita", medicalExamExpiresAt.value) { medicalExamExpiresAt.value = it }
        FormTextField("Numero carta tachigrafica", tachoCardNumber.value, { tachoCardNumber.value = it })
        DateField("Scadenza carta tachigrafica", tachoCardExpiresAt.value) { tachoCardExpiresAt.value = it }
    }
}
