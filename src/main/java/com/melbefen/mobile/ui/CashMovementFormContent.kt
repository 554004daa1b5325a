package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Each field writes its edits straight back into its state. The amount stays raw text with a
 * comma-decimal hint.
 */
@Composable
private fun CashMovementFormContent(
    typeState: MutableState<String>,
    amountState: MutableState<String>,
    descriptionState: MutableState<String>,
    referenceNumberState: MutableState<String>,
    movementDateState: MutableState<LocalDate>
) {
    CashFormTypeSegmented(
        typeState.value,
        { typeState.value = it }
    )
    FormTextField(
        "Importo (€) *",
        amountState.value,
        { amountState.value = it },
        "0,00",
        numeric = true
    )
    FormTextField(
        "Descrizione *",
        descriptionState.value,
        { descriptionState.value = it }
    )
    DateField(
        "Data",
        movementDateState.value,
        { movementDateState.value = it ?: LocalDate.now() }
    )
    FormTextField(
        "N. documento",
        referenceNumberState.value,
        { referenceNumberState.value = it },
        "es. fattura/scontrino"
    )
}
