/*
 * Renders the employee-specific part of a form. Each field shows the current value of one of eight
 * caller-owned MutableState holders and writes every edit straight back to that same holder, so
 * the caller reads the entered data from its own states. The fields are emitted in a fixed order
 * with no container of their own, so how they stack depends on the layout that invokes this
 * object.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

class EmployeeFormFieldsContent(
    private val roleTypeState: MutableState<String>,
    private val branchOfficeState: MutableState<String>,
    private val contractTypeState: MutableState<String>,
    private val statusState: MutableState<String>,
    private val hireDateState: MutableState<LocalDate?>,
    private val terminationDateState: MutableState<LocalDate?>,
    private val hourlyCostState: MutableState<String>,
    private val laborCostPeriodState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading each state's value during composition subscribes this call to it, so any write,
        // including one from a field's own callback, causes a recomposition that shows the new
        // value.
        SelectField(
            label = "Tipo di ruolo",
            options = EMPLOYEE_ROLE_OPTIONS,
            value = roleTypeState.value,
            onValueChange = { roleTypeState.value = it },
        )
        FormTextField(
            label = "Filiale / sede",
            value = branchOfficeState.value,
            onValueChange = { branchOfficeState.value = it },
            placeholder = "es. Bologna",
        )
        FormTextField(
            label = "Tipo contratto",
            value = contractTypeState.value,
            onValueChange = { contractTypeState.value = it },
            placeholder = "es. CCNL Logistica 4° liv.",
        )
        SelectField(
            label = "Stato",
            options = EMPLOYEE_STATUS_OPTIONS,
            value = statusState.value,
            onValueChange = { statusState.value = it },
        )
        // Both date states are nullable and are passed through unchanged, so an unset date reaches
        // DateField as null.
        DateField(
            label = "Data assunzione",
            value = hireDateState.value,
            onValueChange = { hireDateState.value = it },
        )
        DateField(
            label = "Data cessazione",
            value = terminationDateState.value,
            onValueChange = { terminationDateState.value = it },
        )
        // Two columns weighted 1f each split the width left after the 8.dp gap equally; a 328dp
        // row gives each column 160dp.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The cost stays as raw text in its state, and no conversion to a number happens
                // here.
                FormTextField(
                    label = "Costo del lavoro (€)",
                    value = hourlyCostState.value,
                    onValueChange = { hourlyCostState.value = it },
                    numeric = true,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                SelectField(
                    label = "Periodo costo",
                    options = LABOR_PERIOD_OPTIONS,
                    value = laborCostPeriodState.value,
                    onValueChange = { laborCostPeriodState.value = it },
                )
            }
        }
    }
}
