/*
 * Shows the CQC number and ADR authorizations, each followed by its expiry date, as form fields
 * bound to caller-owned MutableState holders that edits overwrite directly.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class DriverFormCqcAndAdrFields(
    private val cqcNumber: MutableState<String>,
    private val adrAuthorizations: MutableState<String>,
    private val cqcExpiresAt: MutableState<LocalDate?>,
    private val adrExpiresAt: MutableState<LocalDate?>
) {
    /**
     * invoke lets an instance be called like a composable, and reading each value here makes
     * Compose recompose when that state changes.
     */
    @Composable
    operator fun invoke() {
        FormTextField("Numero CQC", cqcNumber.value, { cqcNumber.value = it })
        DateField("Scadenza CQC", cqcExpiresAt.value) { cqcExpiresAt.value = it }
        FormTextField("Abilitazioni ADR", adrAuthorizations.value, { adrAuthorizations.value = it }, "es. 3, 8")
        DateField("Scadenza ADR", adrExpiresAt.value) { adrExpiresAt.value = it }
    }
}
