/*
 * Shows the medical exam expiry and the tachograph card number and expiry as form fields, each
 * writing edits back into its caller-owned MutableState.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class DriverFormTachoFields(
    private val tachoCardNumber: MutableState<String>,
    private val medicalExamExpiresAt: MutableState<LocalDate?>,
    private val tachoCardExpiresAt: MutableState<LocalDate?>
) {
    @Composable
    operator fun invoke() {
        // Fields appear in call order, so the medical exam date comes first even though the
        // constructor lists the card number first.
        DateField("Scadenza visita medica", medicalExamExpiresAt.value) { medicalExamExpiresAt.value = it }
        FormTextField("Numero carta tachigrafo", tachoCardNumber.value, { tachoCardNumber.value = it })
        DateField("Scadenza carta tachigrafo", tachoCardExpiresAt.value) { tachoCardExpiresAt.value = it }
    }
}
