/*
 * Draws the CQC and ADR qualification fields of an employee form, each followed by its expiry
 * date, then a hint line. Every field reads a caller-owned MutableState and writes edits back into
 * it, so the caller keeps all the state.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate

internal class EmployeeFormQualificationContent(
    private val cqcNumber: MutableState<String>,
    private val adrAuthorizations: MutableState<String>,
    private val cqcExpiresAt: MutableState<LocalDate?>,
    private val adrExpiresAt: MutableState<LocalDate?>
) {
    @Composable operator fun invoke() {
        FormTextField("Numero CQC", cqcNumber.value, { cqcNumber.value = it })
        DateField("Scadenza CQC", cqcExpiresAt.value) { cqcExpiresAt.value = it }
        // ADR authorizations are kept as one raw string. The sample text and the hint below only
        // describe comma separation, and nothing here parses the value.
        FormTextField("Autorizzazioni ADR", adrAuthorizations.value, { adrAuthorizations.value = it }, "es. 1, 3, 6.1")
        DateField("Scadenza ADR", adrExpiresAt.value) { adrExpiresAt.value = it }
        Text(
            "Autorizzazioni separate da virgola.",
            modifier = Modifier.padding(top = 2.dp),
            color = Brand.subtle,
            fontSize = 12.sp
        )
    }
}
